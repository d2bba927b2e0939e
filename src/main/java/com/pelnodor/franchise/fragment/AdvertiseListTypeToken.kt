package com.pelnodor.franchise.fragment

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.AdvertiseItem
import com.pelnodor.franchise.bean.Result

/**
 * HomeFragment 解析广告列表所用的 TypeToken
 */
class AdvertiseListTypeToken : TypeToken<Result<List<AdvertiseItem>>>() {
}
