package se.norsazo.share.login.fetcher.contract

import se.norsazo.share.login.core.model.ApplicationLogin

/**
 * Receives the logins of all partner apps that answered, once every partner has answered.
 */
interface CredentialsCallback {
    fun onResult(results: ArrayList<ApplicationLogin>): Boolean
}
