package com.pelnodor.franchise.fragment

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result

/**
 * HomeFragment 加载推荐商品时所用的 TypeToken
 */
class RecommendGoodListTypeToken: TypeToken<Result<List<GoodItem>>>() {
}
