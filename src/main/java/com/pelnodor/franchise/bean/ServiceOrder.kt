/*
 * Plain mutable record whose fields are all nullable and start null, so every reader must handle
 * absent values.
 */
package com.pelnodor.franchise.bean

import java.io.Serializable

/**
 * Being Serializable, its whole field graph must serialize too, so any list put into images needs
 * a serializable implementation such as ArrayList.
 */
class ServiceOrder : Serializable {
    var id: String? = null
    var order_id: String? = null
    var good_id: String? = null
    var good_attr_id: String? = null
    var cause: String? = null
    var type: String? = null
    var state: String? = null
    var state_name: String? = null
    var desc: String? = null
    var good_number: String? = null
    var cover: String? = null
    var good_name: String? = null
    var good_spec_name: String? = null
    var images: MutableList<String>? = null
    var express_name: String? = null
    var express_no: String? = null
    var check_result: String? = null
    var check_time: String? = null
    var create_time: String? = null

}
