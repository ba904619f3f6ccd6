/*
 * Tells on-demand playback apart from live playback.
 */
package se.norsazo.datacollector

enum class MediaType {
    OnDemand,
    Live
}
