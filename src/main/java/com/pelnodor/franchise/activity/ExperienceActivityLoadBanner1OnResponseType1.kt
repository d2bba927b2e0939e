package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.AdvertiseItem
import com.pelnodor.franchise.bean.Result

/**
 * 体验页面广告列表解析类型
 */
class ExperienceActivityLoadBanner1OnResponseType1 :
        TypeToken<Result<List<AdvertiseItem>>>()
