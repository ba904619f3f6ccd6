/*
 * Hands out HTTP clients for uploads that add VersionHeaderInterceptor with the model version and
 * product name, each built anew from one base client.
 */
package se.norsazo.datacollector.connector

import okhttp3.OkHttpClient

/**
 * One connection pool for all uploads. Each read of client carries the current productName in its
 * version headers.
 */
object OkHttp {
    private const val MODEL_VERSION = "1"
    private val base = OkHttpClient()

    /**
     * Tracker sets it when created; a client built before a change keeps the name it was built
     * with.
     */
    var productName: String = ""

    val client: OkHttpClient
        get() = base.newBuilder().addInterceptor(VersionHeaderInterceptor(MODEL_VERSION, productName)).build()
}
