/*
 * Declares keyed storage for the client id, the last session, a snapshot of session state, a
 * session counter and an app start time, plus generic map, int and string accessors. Maps are
 * saved and read back as String-to-String maps under a key.
 */
package se.norsazo.datacollector.model

interface IPreferences {
    fun getClientId(): String
    fun getLastSession(): HashMap<String, String>
    fun saveLastSession(value: HashMap<String, String>)
    fun saveSnapshot(value: HashMap<String, String>)
    fun getSnapshot(): HashMap<String, String>
    fun hasSnapshot(): Boolean
    fun saveMap(value: Map<String, String?>?, key: String)
    fun getMap(key: String): HashMap<String, String>
    fun saveInt(key: String, value: Int)
    fun getInt(key: String, defaultValue: Int): Int
    fun getString(key: String, defaultValue: String): String
    fun saveString(key: String, value: String)
    fun clearSnapshot()
    fun getAndIncrementSessionNumber(): Int
    fun getAppStarted(): Long
    fun saveAppStarted(value: Long)
}
