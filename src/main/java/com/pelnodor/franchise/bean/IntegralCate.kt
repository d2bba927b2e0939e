/*
 * Holds a category's id and name, with its child categories in detail.
 */
package com.pelnodor.franchise.bean

class IntegralCate {
    var id: String? = null
    var name: String? = null
    var detail: MutableList<ChildCate>? = null

    class ChildCate {
        var id: String? = null
        var name: String? = null
    }
}
