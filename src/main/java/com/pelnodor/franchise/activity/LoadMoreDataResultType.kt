/*
 * The same Result<List<IntegralItem>> type token, used when parsing loadMoreData responses.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.IntegralItem
import com.pelnodor.franchise.bean.Result

class LoadMoreDataResultType : TypeToken<Result<List<IntegralItem>>>()
