package com.pelnodor.franchise.utils

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Form POSTs and multipart uploads. The callbacks run on the main thread, where callers fill the
 * lists their adapters hold (a list changed on another thread races the next layout). With the
 * system property "franchise.server" set (e.g. http://127.0.0.1:8080), every request goes to that
 * server, keeping the URL's path and query.
 */
class OkHttpUtils {

    interface ResponseCallback {
        fun onFail(errorStr: String?)
        fun onResponse(responseStr: String?)
    }

    fun OkHttpPost(params: Map<out String?, String?>?, url: String?, responseCallback: ResponseCallback) {
        val form = FormBody.Builder()
        params?.forEach { (key, value) -> if (key != null) form.add(key, value ?: "") }
        send(url, form.build(), responseCallback)
    }

    fun uploadFile(url: String, files: Map<String, Any>, callback: ResponseCallback) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((key, value) in files) {
            if (value is File) {
                body.addFormDataPart(key, value.name, RequestBody.create(MediaType.parse("application/octet-stream"), value))
            } else {
                body.addFormDataPart(key, value.toString())
            }
        }
        send(url, body.build(), callback)
    }

    private fun send(url: String?, body: RequestBody, callback: ResponseCallback) {
        val target = serverUrl(url)
        if (target == null) {
            callback.onFail("java.lang.IllegalArgumentException: bad url $url")
            return
        }
        client.newCall(Request.Builder().url(target).post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onMain { callback.onFail(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.isSuccessful) {
                        val body = it.body()?.string()
                        onMain { callback.onResponse(body) }
                    } else {
                        onMain { callback.onFail("HTTP ${it.code()} ${it.message()}") }
                    }
                }
            }
        })
    }

    private fun onMain(run: () -> Unit) {
        Handler(Looper.getMainLooper()).post(run)
    }

    companion object {
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        /** The URL as written, or on the "franchise.server" server when that property is set. */
        fun serverUrl(url: String?): HttpUrl? {
            val parsed = HttpUrl.parse(url ?: "") ?: return null
            val server = HttpUrl.parse(System.getProperty("franchise.server") ?: "") ?: return parsed
            return parsed.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build()
        }
    }
}
