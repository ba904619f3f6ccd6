/*
 * Runs the share-login flow on both sides in Robolectric. On the provider side, a partner app is
 * installed into the shadow package manager with its certificates. ShareLoginActivity is then
 * started as if that package had asked for a result, and it answers with the logins stored in the
 * registered PushShareLoginProvider only when the statements served by AssetLinksServer list one
 * of the caller's fingerprints. On the fetcher side, HostActivity asks every installed partner and
 * gets all answers together. The statements URL points at the local server only for the length of
 * each test, and DigitalAssetLinksService's fingerprint cache is tested on its own.
 */
package se.norsazo.share.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import se.norsazo.share.login.core.model.ApplicationLogin
import se.norsazo.share.login.core.model.ApplicationMetaData
import se.norsazo.share.login.core.model.LoginData
import se.norsazo.share.login.fetcher.contract.CredentialsCallback
import se.norsazo.share.login.fetcher.contract.ShareLoginFetcher
import se.norsazo.share.login.provider.ShareLoginActivity
import se.norsazo.share.login.provider.ext.toCertSha256
import se.norsazo.share.login.provider.service.DigitalAssetLinksService
import se.norsazo.share.login.provider.service.PushShareLoginProvider
import se.norsazo.share.login.provider.service.ShareLoginProvider
import se.norsazo.stubs.AssetLinksServer
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class ShareLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AssetLinksServer()
    private val partnerCert = Signature(byteArrayOf(1, 2, 3, 4))
    private val anna = LoginData("u1", "Anna", "Berg", "r1", "anna@example.se", "anna", 1_700_000_000.seconds)
    private val bo = LoginData("u2", "Bo", "Ek", "r2", "bo@example.se", "bo", 1_700_000_090.seconds)

    @Before
    fun setUp() {
        // Set before each test so DigitalAssetLinksService fetches its statements from the local
        // server.
        System.setProperty(DigitalAssetLinksService.STATEMENTS_URL_PROPERTY, server.url())
    }

    @After
    fun tearDown() {
        System.clearProperty(DigitalAssetLinksService.STATEMENTS_URL_PROPERTY)
        server.close()
    }

    private fun installPartner(packageName: String, label: String, vararg certs: Signature) {
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(*certs))
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            this.packageName = packageName
            this.signingInfo = signingInfo
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        val component = ComponentName(packageName, ShareLoginActivity::class.java.name)
        packageManager.addActivityIfNotPresent(component)
        // Gives the package an activity that answers ACTION_SHARE_LOGIN. The default category is
        // needed for an implicit activity intent to resolve to it, so the fetcher can find this
        // package.
        packageManager.addIntentFilterForActivity(component, IntentFilter(ShareLoginFetcher.ACTION_SHARE_LOGIN).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    /** Starts ShareLoginActivity as if callingPackage had asked for a result; returns the result. */
    private fun askForLogins(callingPackage: String?): Pair<Int, List<LoginData>?> {
        val controller = Robolectric.buildActivity(ShareLoginActivity::class.java).create()
        // The calling package is set between create and start, so whatever the activity checks on
        // start already sees it; null stands for no caller.
        shadowOf(controller.get()).setCallingPackage(callingPackage)
        controller.start()
        val shadow = shadowOf(controller.get())
        return shadow.resultCode to shadow.resultIntent?.getParcelableArrayListExtra("share.login.data.list", LoginData::class.java)
    }

    private fun storedProvider() = PushShareLoginProvider(app, "Melodifestivalen").also {
        ShareLoginProvider.setCredentialsProvider(it)
        // The first entry carries a clientId key that the expected LoginData has no field for, so
        // unknown keys must be ignored when the data is parsed.
        it.setData(
            """[{"unoId":"u1","firstName":"Anna","lastName":"Berg","refreshToken":"r1","email":"anna@example.se",
               "userName":"anna","lastUpdated":1700000000,"clientId":"ignored"},
               {"unoId":"u2","firstName":"Bo","lastName":"Ek","refreshToken":"r2","email":"bo@example.se",
               "userName":"bo","lastUpdated":1700000090}]""",
        )
    }

    @Test
    fun listedPartnerGetsTheStoredLoginsUntilTheyAreCleared() {
        // The statements list the fingerprint in lower case; the caller's is upper case.
        server.put("se.partner.play", partnerCert.toCertSha256().lowercase())
        // The partner also carries an unlisted certificate, so one matching certificate is enough.
        // The fingerprint comparison must also ignore case.
        installPartner("se.partner.play", "Partner Play", Signature(byteArrayOf(9)), partnerCert)
        val provider = storedProvider()

        assertEquals(Activity.RESULT_OK to listOf(anna, bo), askForLogins("se.partner.play"))

        provider.setData("[]")
        // With no stored logins the answer is still OK, with an empty list, not a cancel.
        assertEquals(Activity.RESULT_OK to emptyList<LoginData>(), askForLogins("se.partner.play"))
    }

    @Test
    fun unlistedCertificateOrNoCallerIsCanceled() {
        server.put("se.partner.play", partnerCert.toCertSha256())
        // se.partner.play is listed but signed with another certificate. se.partner.other has the
        // listed certificate but is not listed under its own package name.
        installPartner("se.partner.play", "Partner Play", Signature(byteArrayOf(5, 6)))
        installPartner("se.partner.other", "Other", partnerCert)
        storedProvider()

        assertEquals(Activity.RESULT_CANCELED to null, askForLogins("se.partner.play"))
        assertEquals(Activity.RESULT_CANCELED to null, askForLogins("se.partner.other"))
        assertEquals(Activity.RESULT_CANCELED to null, askForLogins(null))
    }

    class HostActivity : ComponentActivity(), CredentialsCallback {
        /**
         * Registered in a field initializer, that is before the activity starts, as
         * activity-result registrations must be.
         */
        val fetcher = ShareLoginFetcher.register(this, true, this)
        var results: List<ApplicationLogin>? = null

        override fun onResult(results: ArrayList<ApplicationLogin>): Boolean {
            this.results = results
            return false
        }
    }

    @Test
    fun fetcherCollectsTheAnswersOfAllPartnersThenCallsOnResult() {
        installPartner("se.partner.a", "Partner A", partnerCert)
        installPartner("se.partner.b", "Partner B", partnerCert)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val shadow = shadowOf(activity)

        activity.fetcher.launch(activity)
        // mapOf keeps insertion order, so partner a is expected to be asked before partner b.
        val answers = mapOf("se.partner.a" to listOf(anna), "se.partner.b" to listOf(bo))
        for (expected in answers.keys) {
            // Partners are asked one at a time: the next request appears only after the previous
            // one got its result, and results stays null until the last answer.
            val request = shadow.nextStartedActivityForResult.intent
            assertEquals(expected, request.`package`)
            assertNull(activity.results)
            val data = Intent().putParcelableArrayListExtra("share.login.data.list", ArrayList(answers[expected]!!))
            shadow.receiveResult(request, Activity.RESULT_OK, data)
        }

        assertNull(shadow.nextStartedActivityForResult)
        assertEquals(
            listOf(
                ApplicationLogin(listOf(anna), ApplicationMetaData("Partner A", "se.partner.a")),
                ApplicationLogin(listOf(bo), ApplicationMetaData("Partner B", "se.partner.b")),
            ),
            activity.results,
        )
    }

    @Test
    fun fingerprintsAreCachedForTheirLifetimeThenFetchedAgain() = runBlocking {
        server.put("se.partner.a", "AA:01")
        // The last argument is the cache lifetime, which the 1 100 ms sleep below outlasts.
        val service = DigitalAssetLinksService.getOrCreate("Melodifestivalen", app, 1)

        assertEquals(mapOf("se.partner.a" to listOf("AA:01")), service.getFingerprints())
        server.put("se.partner.a", "BB:02")
        // The changed statement is not seen yet, because the answer comes from the cache; the
        // server count below confirms a single request.
        assertEquals(mapOf("se.partner.a" to listOf("AA:01")), service.getFingerprints())
        assertEquals(1, server.requests())

        Thread.sleep(1_100)
        assertEquals(mapOf("se.partner.a" to listOf("BB:02")), service.getFingerprints())
        assertEquals(2, server.requests())
    }
}
