package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.Category2
import com.pelnodor.franchise.bean.Result

/**
 * 体验页面分类列表解析类型
 */
class ExperienceActivityLoadCategory1OnResponseType1 :
        TypeToken<Result<List<Category2>>>()
