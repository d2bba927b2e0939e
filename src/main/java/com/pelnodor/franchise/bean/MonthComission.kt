/*
 * Holds one order's commission amount, order number, time and goods totals.
 */
package com.pelnodor.franchise.bean

class MonthComission {
    var amount: String? = null
    var order_sn: String? = null
    var add_time: String? = null
    var goods_total: String? = null
    var goods_amount: String? = null
}
