/*
 * Exposes the share-login provider to JavaScript as the native module "SharedData". saveData and
 * clearData write the stored login string. getPlayData keeps a promise and asks the resumed
 * MainActivity to fetch credentials, whose result arrives later through setResult.
 */
package se.norsazo.melodifestivalen

import android.content.Context
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import se.norsazo.share.login.provider.service.PushShareLoginProvider

class SharedData(context: ReactApplicationContext, provider: PushShareLoginProvider, private val app: MainApplication) : ReactContextBaseJavaModule(context) {
    private val rcontext: Context = context
    private val provider: PushShareLoginProvider = provider
    override fun getName(): String {
        return "SharedData"
    }

    @ReactMethod
    fun saveData(loginData: String) {
        provider.setData( loginData)
        Log.d("saveData", "data saved")
    }

    private var returnPromise: Promise? = null


    @ReactMethod
    fun getPlayData(promise: Promise) {
        // Only the latest promise is held, so an earlier pending one is replaced and never
        // resolved. With no resumed activity, launch isn't called and the promise stays pending.
        returnPromise = promise
        app.mainActivity?.launch()
    }

    @ReactMethod
    fun clearData() {
        provider.setData( "[]")
        Log.d("clearData", "data:nada")
    }

    /**
     * Must follow getPlayData; with no stored promise, the !! throws.
     */
    fun setResult(map: WritableMap?) {
        returnPromise!!.resolve(map)
    }
}
