/*
 * Holds an audio stream's bitrate in bits per second, as a Double.
 */
package se.norsazo.datacollector

class AudioStream(bitrate: Int) {
    val bitrateInBitsPerSec: Double = bitrate.toDouble()
}
