package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.Result

/**
 * 详情页面加入购物车结果解析类型
 */
class GoodDetailActivityAddToCart1OnResponseType1 : TypeToken<Result<String>>()
