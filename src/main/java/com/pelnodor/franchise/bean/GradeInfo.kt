/*
 * Holds the user's current level and a list of grade tiers, each with a name, scale, discount
 * price and medal fields, plus a remind text and a URL. The get and now flags mark which tiers
 * were earned and which is current.
 */
package com.pelnodor.franchise.bean

class GradeInfo {
    var user_level: UserLevel? = null
    var grade_price_remind: String? = null
    var grade_price_url: String? = null
    var grade_price_list: MutableList<GradeItem>? = null

    class UserLevel {
        var name: String? = null
        var power_remark: String? = null

    }

    class GradeItem {
        var name: String? = null
        var scale: String? = null
        var discount_price: String? = null
        var medal_min: String? = null
        var medal_min_grey: String? = null
        //是否获得该等级
        var get: Int = 0
        //是否为当前等级
        var now: Int = 0
    }
}
