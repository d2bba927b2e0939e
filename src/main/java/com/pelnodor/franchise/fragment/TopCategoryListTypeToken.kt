package com.pelnodor.franchise.fragment

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.Category1
import com.pelnodor.franchise.bean.Result

/**
 * HomeFragment 解析顶部分类列表所用的 TypeToken
 */
class TopCategoryListTypeToken: TypeToken<Result<List<Category1>>>() {
}
