/*
 * Checks in one Robolectric test that the app's generated resources, a library theme attribute and
 * Jetpack Compose all work together in the test build. The app name string must resolve, AppTheme
 * must supply AppCompat's colorPrimary on a plain ComponentActivity, and setContent must actually
 * compose.
 */
package se.norsazo.melodifestivalen

import android.util.TypedValue
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.Text
import androidx.compose.runtime.SideEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildChainTest {
    @Test
    fun givenIdsLibraryResourcesAndComposeWorkTogether() {
        assertEquals("Melodifestivalen", RuntimeEnvironment.getApplication().getString(R.string.app_name))

        // setup() drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val value = TypedValue()
        assertTrue(activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true))

        var composed = false
        activity.setContent {
            Text("composed")
            SideEffect { composed = true }
        }
        // Composition is scheduled on the main looper, and SideEffect runs only after a
        // composition succeeds. Without this idle, composed would still be false.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(composed)
    }
}
