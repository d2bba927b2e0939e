/*
 * Holds a goods item of an order by its ids, with its name, spec and cover.
 */
package com.pelnodor.franchise.bean

class EvaluationItem {
    var id: String? = null
    var order_id: String? = null
    var good_id: String? = null
    var good_attr_id: String? = null
    var good_name: String? = null
    var good_spec_name: String? = null
    var cover: String? = null
}
