/*
 * Gson type token for parsing a Result that wraps a SuranceInfo.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.SuranceInfo

class SuranceInfoResultType : TypeToken<Result<SuranceInfo>>() {

}
