/*
 * Flat holder of nullable strings, null until set: user identity fields, shop name and contact,
 * and a location split into province, city and district names.
 */
package com.pelnodor.franchise.bean

class ShopItem {
    var id: String? = null
    var user_id: String? = null
    var username: String? = null
    var mobile: String? = null
    var nickname: String? = null
    var icon: String? = null
    var p_start_time: String? = null
    var p_end_time: String? = null
    var name: String? = null
    var address: String? = null
    var link_man: String? = null
    var link_phone: String? = null
    var province_name: String? = null
    var city_name: String? = null
    var district_name: String? = null
}
