/*
 * Captures Result<String> as a runtime type for parsing the label logo response.
 */
package com.pelnodor.franchise.activity

import com.google.gson.reflect.TypeToken
import com.pelnodor.franchise.bean.Result

internal class LoadLogoOnResponseType : TypeToken<Result<String>>()
