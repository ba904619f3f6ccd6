/*
 * Sends a single event by wrapping it in a one-element list and posting it through the base
 * connector.
 */
package se.norsazo.datacollector.connector

import se.norsazo.data.model.Event
import se.norsazo.datacollector.utils.Logger

class SimpleConnector(baseUrl: String, logger: Logger) : Connector(baseUrl, logger) {
    override fun sendEvent(event: Event) {
        val userId = event.client.userId

        val requestBody = EventSeqToRequestBody.eventsToRequestBody(arrayListOf(event))
        // A null or empty user id sends no token header.
        val headers = if (userId.isNullOrEmpty()) emptyList() else listOf("X-Helix-Token" to userId)
        send(requestBody, headers)
    }
}
