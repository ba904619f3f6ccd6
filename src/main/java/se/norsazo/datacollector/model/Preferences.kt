/*
 * Wraps one private SharedPreferences store that holds the client id, session snapshots, a session
 * sequence number and the app start time. The client id is created once as a random UUID, then
 * kept both on disk and in memory. Maps are flattened into key=value lines so that each fits in a
 * single string entry. Most writes use apply, which returns before the disk write ends; the
 * session counter uses commit.
 */
package se.norsazo.datacollector.model

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class Preferences(val context: Context) : IPreferences {

    private var id = ""
    /**
     * The store is opened on first use, not when the object is constructed.
     */
    private val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    }
    private var idLock = Any()

    /**
     * A fast unlocked read comes first, then a re-read under the lock, so a thread that waited
     * picks up the id the first thread stored instead of making a second UUID.
     */
    override fun getClientId(): String {
        if (id.isEmpty()) {
            id = sharedPreferences.getString(KEY_CLIENT_ID_KEY, "") ?: ""
            if (id.isEmpty()) {
                synchronized(idLock) {
                    id = sharedPreferences.getString(KEY_CLIENT_ID_KEY, "") ?: ""
                    if (id.isEmpty()) {
                        id = UUID.randomUUID().toString()
                        sharedPreferences.edit().putString(KEY_CLIENT_ID_KEY, id).apply()
                    }
                }
            }
        }
        return id
    }

    override fun getLastSession(): HashMap<String, String> {
        return getMap(LAST_SESSION_KEY)
    }

    override fun saveLastSession(value: HashMap<String, String>) {
        saveMap(value, LAST_SESSION_KEY)
    }

    override fun saveSnapshot(value: HashMap<String, String>) {
        saveMap(value, SESSION_SNAPSHOT_KEY)
    }

    override fun getSnapshot(): HashMap<String, String> {
        return getMap(SESSION_SNAPSHOT_KEY)
    }

    override fun hasSnapshot(): Boolean {
        return sharedPreferences.contains(SESSION_SNAPSHOT_KEY)
    }

    /**
     * A null map is ignored and the old entry stays. A null value is written as the text null,
     * e.g. {a=1, b=null} becomes the lines a=1 and b=null.
     */
    override fun saveMap(value: Map<String, String?>?, key: String) {
        if (value == null) return
        val sb = StringBuilder()
        value.entries.forEach {
            sb.append("${it.key}=${it.value}")
            sb.append(NL)
        }

        sharedPreferences.edit().putString(key, sb.toString()).apply()
    }

    /**
     * Lines that don't split into exactly two parts on '=' are dropped, including the trailing
     * empty line and any key or value containing '='; a missing key yields an empty map.
     */
    override fun getMap(key: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        val lines = sharedPreferences.getString(key, "")?.split(NL)
        lines?.forEach {
            val values = it.split('=')
            if (values.size == 2) {
                map.put(values[0], values[1])
            }
        }

        return map
    }

    override fun saveInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    override fun getString(key: String, defaultValue: String): String {
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    override fun saveString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun clearSnapshot() {
        sharedPreferences.edit().remove(SESSION_SNAPSHOT_KEY).apply()
    }

    /**
     * Synchronized and written with commit, so within this instance each caller gets a distinct
     * number; the first call returns 1.
     */
    @Synchronized
    override fun getAndIncrementSessionNumber(): Int {
        val value = sharedPreferences.getInt(SESSION_SEQ_NO_KEY, 0) + 1
        sharedPreferences.edit().putInt(SESSION_SEQ_NO_KEY, value).commit()

        return value
    }

    override fun getAppStarted(): Long {
        return sharedPreferences.getLong(APP_STARTED, 0)
    }

    override fun saveAppStarted(value: Long) {
        sharedPreferences.edit().putLong(APP_STARTED, value).apply()
    }

    companion object {
        /**
         * The runtime's line separator, used both to join map lines when saving and to split them
         * when reading.
         */
        private val NL = System.getProperty("line.separator")!!
        private const val STORE_NAME = "tracker_preferences"
        private const val KEY_CLIENT_ID_KEY = "key-client-started"
        private const val LAST_SESSION_KEY = "last-session-end-key"
        private const val SESSION_SNAPSHOT_KEY = "session-snapshot-key"
        private const val SESSION_SEQ_NO_KEY = "session-seq-no-key"
        private const val APP_STARTED = "app_s"
    }
}
