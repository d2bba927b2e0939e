package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.BrandItem
import com.pelnodor.franchise.bean.Result

/**
 * 体验页面品牌列表解析类型
 */
class ExperienceActivityLoadBrandData1OnResponseType1 :
        TypeToken<Result<List<BrandItem>>>()
