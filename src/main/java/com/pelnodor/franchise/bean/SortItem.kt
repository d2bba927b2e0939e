/*
 * Non-null id and name from the constructor, plus a flag.
 */
package com.pelnodor.franchise.bean

class SortItem(var id: Int, var name: String) {
    /**
     * Starts unselected.
     */
    var select = false
}
