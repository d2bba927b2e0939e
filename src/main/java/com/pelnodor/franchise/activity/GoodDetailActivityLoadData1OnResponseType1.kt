/*
 * Gson TypeToken that keeps the generic type Result<GoodDetail> available at runtime for parsing.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.GoodDetail
import com.pelnodor.franchise.bean.Result

/**
 * 详情页面商品详情解析类型
 */
class
GoodDetailActivityLoadData1OnResponseType1 :
        TypeToken<Result<GoodDetail>>()
