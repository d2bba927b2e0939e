/*
 * Insurance settings; the line and rate default to zero, the remark to null.
 */
package com.pelnodor.franchise.bean

class SuranceInfo {
    var insurance_line = 0
    var insurance_remark: String? = null
    var insurance_rate = 0.0
}
