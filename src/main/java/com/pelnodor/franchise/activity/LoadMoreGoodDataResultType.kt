/*
 * Gson TypeToken subclass that keeps the generic type Result<List<GoodItem>> for parsing.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result

internal class LoadMoreGoodDataResultType : TypeToken<Result<List<GoodItem>>>()
