/*
 * Captures Result<List<GoodItem>> as a runtime type for parsing the pages appended by
 * loadMoreData.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.GoodItem
import com.pelnodor.franchise.bean.Result

internal class LoadMoreDataOnResponseType : TypeToken<Result<List<GoodItem>>>()
