/*
 * Captures the generic Result<List<IntegralItem>> type for Gson parsing in loadData.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.IntegralItem
import com.pelnodor.franchise.bean.Result

class LoadDataResultType : TypeToken<Result<List<IntegralItem>>>()
