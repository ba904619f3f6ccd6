package se.norsazo.player.client

import java.io.IOException

/**
 * The video API could not be reached. Loads failing with it are not retried.
 */
class NetworkErrorException(cause: Throwable? = null) : IOException(cause)
