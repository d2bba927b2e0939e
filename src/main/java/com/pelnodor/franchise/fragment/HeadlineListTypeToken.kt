package com.pelnodor.franchise.fragment

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.HeadlineItem
import com.pelnodor.franchise.bean.Result

/**
 * HomeFragment 解析头条列表所用的 TypeToken
 */
class HeadlineListTypeToken : TypeToken<Result<List<HeadlineItem>>>() {
}
