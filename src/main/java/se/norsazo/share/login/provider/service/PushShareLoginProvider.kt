package se.norsazo.share.login.provider.service

import android.content.Context
import kotlinx.serialization.json.Json
import se.norsazo.share.login.core.model.LoginData
import java.io.File
import java.io.IOException

/**
 * A [ShareLoginProvider] whose logins are pushed to it as a JSON list (from JavaScript) and kept in a
 * file of the app's private storage, so they survive restarts.
 */
class PushShareLoginProvider @Throws(IOException::class) constructor(
    context: Context,
    private val userAgent: String,
) : ShareLoginProvider {
    private val file = File(context.filesDir, FILE_NAME).apply {
        if (createNewFile()) writeText("[]")
    }

    override fun userAgent(): String = userAgent

    /**
     * Stores [json], a JSON list of logins; "[]" leaves none.
     */
    @Synchronized
    fun setData(json: String) {
        file.writeText(json)
    }

    @Synchronized
    override fun getLoginData(): List<LoginData> = json.decodeFromString(file.readText())

    private companion object {
        const val FILE_NAME = "share_login_data.json"
        val json = Json { ignoreUnknownKeys = true }
    }
}
