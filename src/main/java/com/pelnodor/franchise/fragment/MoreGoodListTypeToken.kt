package com.pelnodor.franchise.fragment

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result

/**
 * HomeFragment 加载更多商品时所用的 TypeToken
 */
class MoreGoodListTypeToken : TypeToken<Result<List<GoodItem>>>() {
}
