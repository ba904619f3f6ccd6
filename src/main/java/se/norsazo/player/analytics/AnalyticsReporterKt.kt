/*
 * Accepts an event only if its class appears in the previous event's valid transition list and,
 * for the duration overload, its position fits within the media.
 */
@file:JvmName("AnalyticsReporterKt")

package se.norsazo.player.analytics

import se.norsazo.player.common.model.analytics.Event
import kotlin.reflect.KClass

fun isValidEvent(
    fromState: Event,
    toState: Event,
): Boolean = isValid(
    toState,
    fromState.validTransitionList(),
)

private fun isValid(
    type: Event,
    validEventTypes: List<KClass<out Event>>,
): Boolean = validEventTypes.any { it.isInstance(type) }

/**
 * mediaDuration runs only if the transition passes; with duration 60000, position 60000 passes and
 * 60001 fails.
 */
fun isValidEvent(
    previousEvent: Event,
    currentEvent: Event,
    mediaDuration: () -> Long,
): Boolean = isValidEvent(previousEvent, currentEvent) &&
    currentEvent.eventTime.currentPlaybackPositionMs <= mediaDuration()
