/*
 * Groups one goods record and one service record, each a nested class of nullable strings left
 * null until set.
 */
package com.pelnodor.franchise.bean

class RequestServiceInfo {
    var goods: Good? = null
    var service_state: Service? = null
    /**
     * Plain flag, false unless a caller sets it.
     */
    var history = false

    class Good {
        var good_name: String? = null
        var cover: String? = null
        var good_spec_name: String? = null
        var good_number: String? = null
    }

    class Service {
        var refund_msg: String? = null
        var change_msg: String? = null
        var refund_state: String? = null
        var change_state: String? = null
    }
}
