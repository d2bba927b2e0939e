/*
 * Gson type token for parsing a Result that wraps an OrderItem.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.OrderItem
import com.pelnodor.franchise.bean.Result

class CreateOrderResultType : TypeToken<Result<OrderItem>>() {

}
