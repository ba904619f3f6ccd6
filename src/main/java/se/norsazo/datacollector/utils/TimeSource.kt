/*
 * Supplies milliseconds since the epoch; SystemTime reads the system clock.
 */
package se.norsazo.datacollector.utils

interface TimeSource {
    fun currentTimeMillis(): Long
}

class SystemTime : TimeSource {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
