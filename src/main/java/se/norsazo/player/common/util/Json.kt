/*
 * Shares one configured kotlinx Json instance, read directly or through getJsonSerializer;
 * ApiClient decodes media locations with it.
 */
package se.norsazo.player.common.util

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/** The one Json of the player: unknown keys are skipped, absent keys read as null. */
@OptIn(ExperimentalSerializationApi::class)
val jsonSerializer: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * Without the rename, the function would clash on the JVM with the property's getter, which is
 * also named getJsonSerializer().
 */
@JvmName("jsonSerializerInstance")
fun getJsonSerializer(): Json = jsonSerializer
