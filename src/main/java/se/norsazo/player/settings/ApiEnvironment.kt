/*
 * Builds API endpoint URLs from one base URL, with fixed production and stage instances and a
 * system property that can replace the production base.
 */
package se.norsazo.player.settings

class ApiEnvironment(private val url: String) {
    fun videoApiUrl(): String = "${url}video/"

    fun geoCheckApiUrl(): String = "${url}geocheck/"

    companion object {
        private const val ProdUrl = "https://video.broadcaster.example/"
        private const val StageUrl = "https://video.stage.broadcaster.example/"
        private val Production = ApiEnvironment(ProdUrl)
        private val Stage = ApiEnvironment(StageUrl)

        /**
         * The system property se.norsazo.player.videoApiUrl, when set, replaces the production url.
         */
        const val URL_PROPERTY = "se.norsazo.player.videoApiUrl"

        /**
         * The property is read on each call, so a change applies at the next call; when it is
         * unset, the shared Production instance is returned.
         */
        fun getProduction(): ApiEnvironment = System.getProperty(URL_PROPERTY)?.let { ApiEnvironment(it) } ?: Production
        fun getStage(): ApiEnvironment = Stage
    }
}
