/*
 * Serializable snapshot of fingerprint lists in a string-keyed map, stamped with an instant stored
 * as ISO-8601 text.
 */
package se.norsazo.share.login.provider.service

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
internal data class CachedList(
    @Serializable(InstantIso8601Serializer::class) val timestamp: Instant,
    val fingerPrints: Map<String, List<String>>,
)
