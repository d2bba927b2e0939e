/*
 * Gson TypeToken subclass that keeps the generic type Result<List<BrandItem>> for parsing.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.BrandItem
import com.pelnodor.franchise.bean.Result

internal class LoadBrandResultType : TypeToken<Result<List<BrandItem>>>()
