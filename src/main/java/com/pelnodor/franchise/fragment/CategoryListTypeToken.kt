package com.pelnodor.franchise.fragment

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.base.Category
import com.pelnodor.franchise.bean.Result

/**
 * HomeFragment 解析分类列表所用的 TypeToken
 */
class CategoryListTypeToken : TypeToken<Result<List<Category>>>() {
}
