/*
 * Holds a city's id and name with its areas, nested under ProvinceItem.
 */
package com.pelnodor.franchise.bean

class CityItem2 {
    var id: String? = null
    var name: String? = null
    var children: MutableList<AreaItem>? = null
}
