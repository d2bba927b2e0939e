/*
 * Image URL and title pair, both nullable and null until set.
 */
package com.pelnodor.franchise.bean

class ToolITem {
    var imgUrl: String? = null
    var title: String? = null
}
