/*
 * Hosts the React Native screen "Melodifestivalen" and bridges the share-login fetcher to
 * JavaScript. launch() starts the registered fetcher, and its onResult callback flattens the
 * returned logins into one map and hands it to each CustomSVideoPackage's sharedData, which
 * resolves the waiting JavaScript promise. onResume and onPause publish this activity to
 * MainApplication.mainActivity only while it is in the foreground, so JavaScript can trigger
 * launch just then.
 */
package se.norsazo.melodifestivalen

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import se.norsazo.share.login.core.model.ApplicationLogin
import se.norsazo.share.login.fetcher.contract.CredentialsCallback
import se.norsazo.share.login.fetcher.contract.ShareLoginFetcher

class MainActivity : ReactActivity(), FetchCredentials, CredentialsCallback {
    /**
     * Created in a field initializer, before onCreate runs, so launch() always has it.
     */
    val registerShareLoginFetcher = ShareLoginFetcher.register(
        this, true, this
    )

    override fun onResult(results: ArrayList<ApplicationLogin>): Boolean {
        val writableMap = Arguments.createMap()
        for (response in results) {
            val packagePartner = response.metaData
            // Entries are keyed by package name, so when one package returns several users each
            // replaces the previous and only the last is kept.
            for (user in response.loginData) {
                val clientId = packagePartner.packageName
                val map = Arguments.createMap()
                map.putString("unoId", user.unoId)
                map.putString("clientId", clientId)
                map.putString("firstName", user.firstName)
                map.putString("lastName", user.lastName)
                map.putString("refreshToken", user.refreshToken)
                map.putString("email", user.email)
                // Stored as a double of milliseconds, because the bridge map has no long type.
                user.lastUpdated.inWholeMilliseconds.toDouble().let { map.putDouble("lastUpdated", it) }
                map.putString("userName", user.userName)
                writableMap.putMap(clientId, map)
            }
        }
        (application as? MainApplication)?.let { app ->
            val rnpackages = app.reactNativeHost.reactInstanceManager.packages
            // Every CustomSVideoPackage in the running React instance gets the same map; if the
            // application isn't a MainApplication, nothing is delivered.
            for (rp in rnpackages) if (rp is CustomSVideoPackage) {
                rp.sharedData.setResult(writableMap)
            }
        }
        return false
    }

    override fun onNewIntent(intent: Intent) {
       
        // Extras from the previous intent are copied into the new one, overwriting same-named
        // keys, before setIntent makes it current.
        intent.putExtras(this.intent!!)
        super.onNewIntent(intent)
        setIntent(intent)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Broadcasts the new Configuration under the action "onConfigurationChanged" so receivers
        // outside the activity can react.
        val intent = Intent("onConfigurationChanged")
        intent.putExtra("newConfig", newConfig)
        this.sendBroadcast(intent)
    }

    override fun onResume() {
        super.onResume()
        (application as? MainApplication)?.mainActivity = this
    }

    override fun onPause() {
        super.onPause()
        (application as? MainApplication)?.mainActivity = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 30 and later only, the window draws into the cutout area and behind the system
        // bars, hiding status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
           this.window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            this.window.setDecorFitsSystemWindows(false)
            this.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        val intent= intent;
        var uri:Uri? = null;
        var action:String? = null;
        if (intent!=null) {
            if (intent.data != null &&
                    intent.data?.toString()?.contains("http") == true) {
                uri = intent.data;
                action = intent.action;
            }
        }
        val openIntent = Intent(this, MainActivity::class.java);
        if (uri!=null) {
            openIntent.setData(uri);
            if (action!= null) {
                openIntent.setAction(action);
            }
        }
        // Each onCreate starts another MainActivity carrying all current extras, whether or not a
        // link was found.
        openIntent.putExtras(this.intent!!)
        startActivity(openIntent)
    }

    override fun launch() {
        registerShareLoginFetcher.launch(this)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "Melodifestivalen"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
