/*
 * Sets up the app process: the React Native host and its package list, the HTTP client factory,
 * native libraries, the share-login provider and orientation tracking. It also holds state that
 * other classes read: provider, which is passed into CustomSVideoPackage, and mainActivity, which
 * MainActivity sets while resumed and SharedData uses to start a fetch.
 */
package se.norsazo.melodifestivalen

import android.app.Application
import android.database.CursorWindow

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.PackageList
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.soloader.SoLoader
import com.airbnb.android.react.lottie.LottiePackage

import java.io.IOException

import org.wonday.orientation.OrientationActivityLifecycle

import se.folof.androw.RNAndrowPackage
import se.norsazo.share.login.provider.service.PushShareLoginProvider
import se.norsazo.share.login.provider.service.ShareLoginProvider

class MainApplication : Application(), ReactApplication {
    var provider: PushShareLoginProvider? = null
    var mainActivity: FetchCredentials? = null
    override val reactNativeHost: ReactNativeHost =
            object : DefaultReactNativeHost(this) {
                // provider is read when React builds its packages, so if its construction failed
                // in onCreate, CustomSVideoPackage receives null.
                override fun getPackages(): List<ReactPackage> =
                        PackageList(this).packages.apply {
                            add(CustomSVideoPackage(provider, application as MainApplication)); add(LottiePackage()); add(RNAndrowPackage())
                        }

                override fun getJSMainModuleName(): String = "index"

                override fun getUseDeveloperSupport(): Boolean = false

                override val isNewArchEnabled: Boolean = false
                override val isHermesEnabled: Boolean = true
            }
    override val reactHost: ReactHost
        get() = getDefaultReactHost(this.applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()


        // Set before any React networking, so requests go through the custom client factory.
        OkHttpClientProvider.setOkHttpClientFactory(UserAgentClientFactory())
        try {
            // Enlarges the private static CursorWindow size by reflection; on any failure the
            // stack trace is printed and the default size stays.
            val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
            field.setAccessible(true)
            field.set(null, (100 * 1024 * 1024)) // the 100MB is the new size
        } catch (e: Exception) {
            e.printStackTrace()
        }
        SoLoader.init(this, false)
        try {
            provider = PushShareLoginProvider(this,  "Melodifestivalen")
            // Registered only if construction didn't throw, since both steps share the try.
            ShareLoginProvider.setCredentialsProvider(provider!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }




        registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance())
    }
}
