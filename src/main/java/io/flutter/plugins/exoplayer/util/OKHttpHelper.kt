/*
 * Both get and post go through call, which builds the request, adds any headers, turns it into a
 * POST when a body is given and runs it synchronously on the shared client. The response is closed
 * on every path, and any exception is logged and turned into null, so callers only ever check for
 * null.
 */
package io.flutter.plugins.exoplayer.util

import io.flutter.plugins.exoplayer.browser.SubtitleResponse

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

/**
 * Blocking HTTP calls; callers run them on networkIO. Each gives the body on a 2xx answer, else
 * null.
 */
object OKHttpHelper {
    /**
     * Internal so that MediaUtil.downloadFile can run its requests on this same client.
     */
    internal val client = OkHttpClient()
    /**
     * Content type for post bodies; get sends none.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    interface Callback {
        fun call(item: SubtitleResponse?)
    }

    fun get(url: String, headers: Map<String, String>?): String? {
        return call(url, headers, null)
    }

    fun post(url: String, json: String, headers: Map<String, String>?): String? {
        return call(url, headers, json.toRequestBody(JSON))
    }

    private fun call(url: String, headers: Map<String, String>?, body: RequestBody?): String? {
        return try {
            val builder = Request.Builder().url(url)
            // Each map entry becomes one header; header() replaces an earlier value of the same
            // name.
            headers?.forEach { (name, value) -> builder.header(name, value) }
            // With no body the builder stays a GET; post(body) is what makes it a POST.
            if (body != null) {
                builder.post(body)
            }
            // use closes the response on both branches, including a non-2xx answer.
            client.newCall(builder.build()).execute().use { response ->
                if (response.isSuccessful) {
                    // A 2xx answer without a body also gives null.
                    response.body?.string()
                } else {
                    Timber.d("request failed:$url, code:${response.code}")
                    null
                }
            }
        } catch (e: Exception) {
            // An unparsable url or an I/O failure lands here.
            Timber.e(e, "request failed:$url")
            null
        }
    }
}
