/*
 * Names the kinds of update Tracker passes to its session handler.
 */
package se.norsazo.datacollector

object InternalConstants {
    enum class Event {
        Init,
        NonInteractive,
        Track,
        KeepAlive,
        InBackground,
        InForeground
    }
}
