/*
 * Returns login data to a calling app when the activity starts. The credentials provider first
 * checks the calling package, then the logins go back as a parcelable list result, and the
 * activity closes.
 */
package se.norsazo.share.login.provider

import android.content.Intent
import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import se.norsazo.share.login.provider.service.ShareLoginProvider

/**
 * [ShareLoginActivity] is responsible for serving registered calling application with login data.
 */
internal class ShareLoginActivity : ComponentActivity() {
    override fun onStart() {
        super.onStart()
        // runBlocking holds the main thread until the whole block, including finish, has
        // completed.
        runBlocking {
            // Any exception from the provider is swallowed, so no result is set and the caller
            // gets the default canceled result.
            runCatching {
                val provider = ShareLoginProvider.getCredentialsProvider()
                // callingPackage is null unless the activity was started for a result, so
                // validation decides whether data is returned.
                if (provider.validateRequest(callingPackage, applicationContext)) {
                    setResult(
                        RESULT_OK,
                        Intent().putParcelableArrayListExtra(
                            "share.login.data.list",
                            provider.getLoginData().toCollection(ArrayList()),
                        ),
                    )
                }
            }
            // finish runs whether validation passed, failed or threw, so the activity always
            // closes after one attempt.
            finish()
        }
    }
}
