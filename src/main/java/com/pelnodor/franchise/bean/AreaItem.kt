/*
 * Holds an area's id and name, listed as children of CityItem2.
 */
package com.pelnodor.franchise.bean

class AreaItem {
    var id: String? = null
    var name: String? = null
}
