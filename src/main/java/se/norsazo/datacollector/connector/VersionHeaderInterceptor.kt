/*
 * OkHttp interceptor that stamps every outgoing request with model-version and product headers
 * before passing it down the chain.
 */
package se.norsazo.datacollector.connector

import okhttp3.Interceptor
import okhttp3.Response

class VersionHeaderInterceptor(val modelVersion: String, val productName: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any earlier value of the same name rather than adding a second one.
        val r = chain.request()
            .newBuilder()
            .header("X-Model-Version", modelVersion)
            .header("X-Product", productName)
            .build()

        return chain.proceed(r)

    }
}
