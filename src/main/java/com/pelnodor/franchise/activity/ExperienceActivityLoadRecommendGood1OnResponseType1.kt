/*
 * Gson TypeToken that keeps the generic type Result<List<GoodItem>> available at runtime for
 * parsing.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result

/**
 * 体验页面推荐商品解析类型
 */
class
ExperienceActivityLoadRecommendGood1OnResponseType1 :
        TypeToken<Result<List<GoodItem>>>()
