/*
 * Gives React Native's networking a client from OkHttpClientProvider with one added interceptor
 * that sets the User-Agent header.
 */
package se.norsazo.melodifestivalen

import com.facebook.react.modules.network.OkHttpClientFactory
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.OkHttpClient

/**
 * React Native's network client, with the app's User-Agent on every request.
 */
class UserAgentClientFactory(private val userAgent: String = "Melodifestivalen/android/9.8.8/60355") : OkHttpClientFactory {
    /**
     * As a network interceptor it runs after OkHttp has added its own default User-Agent, so
     * header replaces that value on the request actually sent.
     */
    override fun createNewNetworkModuleClient(): OkHttpClient =
        OkHttpClientProvider.createClientBuilder()
            .addNetworkInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
            }
            .build()
}
