/*
 * Holds a video stream's bitrate in bits per second, as a Double, and its size in pixels.
 */
package se.norsazo.datacollector

class VideoStream(bitrate: Int, width: Int, height: Int) {
    val bitrateInBitsPerSec: Double = bitrate.toDouble()
    val widthInPixels: Int = width
    val heightInPixels: Int = height
}
