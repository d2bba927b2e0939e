/*
 * Gson TypeToken subclass that keeps the generic type Result<List<YigouBanner>> for parsing.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.Result
import com.pelnodor.franchise.bean.YigouBanner

internal class LoadBannerResultType : TypeToken<Result<List<YigouBanner>>>()
