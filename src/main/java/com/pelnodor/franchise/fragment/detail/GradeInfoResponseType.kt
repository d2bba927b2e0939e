/*
 * Holds the full generic type Result<GradeInfo> so Gson can parse such responses.
 */
package com.pelnodor.franchise.fragment.detail

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.GradeInfo
import com.pelnodor.franchise.bean.Result

class GradeInfoResponseType : TypeToken<Result<GradeInfo>>() {
}
