/*
 * Gson type token for parsing a Result that wraps a CheckOrder.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.CheckOrder
import com.pelnodor.franchise.bean.Result

class CheckOrderResultType : TypeToken<Result<CheckOrder>>() {

}
