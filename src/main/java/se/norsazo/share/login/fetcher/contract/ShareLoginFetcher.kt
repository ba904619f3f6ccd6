package se.norsazo.share.login.fetcher.contract

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.IntentCompat
import se.norsazo.share.login.core.model.ApplicationLogin
import se.norsazo.share.login.core.model.ApplicationMetaData
import se.norsazo.share.login.core.model.LoginData

/**
 * Asks every installed partner app (an app whose ShareLoginActivity answers [ACTION_SHARE_LOGIN])
 * for its logins, one app after the other, and hands those that answered RESULT_OK to the
 * [CredentialsCallback] once all have answered. The fetch state survives the activity being
 * recreated through [ShareLoginStateHolder].
 */
class ShareLoginFetcher private constructor(
    private val skipOwnPackage: Boolean,
    private val callback: CredentialsCallback,
    private val stateHolder: ShareLoginStateHolder,
) {
    private lateinit var launcher: ActivityResultLauncher<Intent>

    fun launch(activity: Activity) {
        val packageManager = activity.packageManager
        val partners = packageManager.queryIntentActivities(Intent(ACTION_SHARE_LOGIN), 0)
            .map { it.activityInfo }
            .filterNot { skipOwnPackage && it.packageName == activity.packageName }
            .map { ApplicationMetaData(packageManager.getApplicationLabel(it.applicationInfo).toString(), it.packageName) }
        stateHolder.state = State(pendingRequests = partners.distinct().toMutableList())
        requestNext()
    }

    private fun requestNext() {
        val state = stateHolder.state
        val next = state.pendingRequests.removeFirstOrNull()
        state.current = next
        if (next == null) {
            val results = ArrayList(state.result)
            stateHolder.clearState()
            callback.onResult(results)
            return
        }
        try {
            launcher.launch(Intent(ACTION_SHARE_LOGIN).setPackage(next.packageName))
        } catch (e: ActivityNotFoundException) {
            requestNext()
        }
    }

    private fun onActivityResult(result: ActivityResult) {
        val state = stateHolder.state
        val current = state.current ?: return
        val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
        data?.setExtrasClassLoader(LoginData::class.java.classLoader)
        data?.let { IntentCompat.getParcelableArrayListExtra(it, "share.login.data.list", LoginData::class.java) }
            ?.let { state.result.add(ApplicationLogin(it, current)) }
        requestNext()
    }

    companion object {
        const val ACTION_SHARE_LOGIN = "se.norsazo.share.login.action.SHARE_LOGIN"

        /**
         * Must run before [activity] is created (e.g. in a property initializer): it registers for
         * activity results. With [skipOwnPackage] the app does not ask itself.
         */
        @JvmStatic
        fun register(activity: ComponentActivity, skipOwnPackage: Boolean, callback: CredentialsCallback): ShareLoginFetcher {
            val stateHolder = ShareLoginStateHolder().apply { register(activity.lifecycle, activity.savedStateRegistry) }
            return ShareLoginFetcher(skipOwnPackage, callback, stateHolder).apply {
                launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onActivityResult)
            }
        }
    }
}
