/*
 * Holds the coupon, express and cash totals as strings.
 */
package com.pelnodor.franchise.bean

class CouponTotal {
    var coupon_total: String? = null
    var express_total: String? = null
    var cash_total: String? = null
}
