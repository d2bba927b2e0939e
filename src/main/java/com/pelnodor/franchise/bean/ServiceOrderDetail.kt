/*
 * Bundles a ServiceOrder with a goods record and an action record, each nullable and null until
 * assigned.
 */
package com.pelnodor.franchise.bean

class ServiceOrderDetail {
    var data: ServiceOrder? = null
    var good: Good? = null
    var action: Action? = null
    /**
     * Not the same type as RequestServiceInfo.Good despite the name; this one adds price fields
     * and is_integral.
     */
    class Good {
        var good_name: String? = null
        var cover: String? = null
        var good_spec_name: String? = null
        var sale_price: String? = null
        var final_price: String? = null
        var is_integral: String? = null
    }

    class Action {
        var order_sn: String? = null
        var pay_name: String? = null
        var amount: String? = null
        var create_time: String? = null
        var shipping_time: String? = null
        var integral: String? = null
        var refund_sn: String? = null
    }
}
