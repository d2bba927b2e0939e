/*
 * Holds a goods item's cover, name, spec, quantity, amount and sale price as nullable strings.
 */
package com.pelnodor.franchise.bean

class CommissionGoodsDetail {
    var cover: String? = null
    var good_name: String? = null
    var good_spec_name: String? = null
    var good_number: String? = null
    var amount: String? = null
    var sale_price: String? = null
}
