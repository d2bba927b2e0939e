/*
 * Gson type token so the coupon-count response parses as Result<CouponTotal>.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.CouponTotal
import com.pelnodor.franchise.bean.Result

internal class CouponTotalResultType : TypeToken<Result<CouponTotal>>()
