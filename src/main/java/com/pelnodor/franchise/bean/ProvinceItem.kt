/*
 * Holds a province's id and name with its cities, the top level of the region tree.
 */
package com.pelnodor.franchise.bean

class ProvinceItem {
    var id: String? = null
    var name: String? = null
    var children: MutableList<CityItem2>? = null
}
