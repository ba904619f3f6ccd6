package se.norsazo.player.settings

/**
 * The manifest merge service at url. The system property se.norsazo.player.dittoUrl overrides the
 * production url.
 */
class DittoEnvironment(val url: String) {
    companion object {
        const val URL_PROPERTY = "se.norsazo.player.dittoUrl"
        private const val ProdUrl = "https://ditto.broadcaster.example/"

        val production: DittoEnvironment
            get() = DittoEnvironment(System.getProperty(URL_PROPERTY) ?: ProdUrl)
    }
}
