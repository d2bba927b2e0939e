/*
 * Gson TypeToken that keeps the generic type Result<List<GoodItem>> available at runtime for
 * parsing.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result

/**
 * 详情页面商品列表解析类型
 */
class
GoodDetailActivityLoadMoreData1OnResponseType1 :
        TypeToken<Result<List<GoodItem>>>()
