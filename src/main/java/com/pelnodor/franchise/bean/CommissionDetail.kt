/*
 * Holds one commission line for a goods item, with its spec, quantity, cover and category, plus
 * the paid and commission amounts as strings.
 */
package com.pelnodor.franchise.bean

class CommissionDetail {
    var good_id: String? = null
    var good_attr_id: String? = null
    //付款
    var amount: String? = null
    //提成
    var total_amount: String? = null
    var commission_category_name: String? = null
    var good_name: String? = null
    var good_spec_name: String? = null
    var good_number: String? = null
    var cover: String? = null
}
