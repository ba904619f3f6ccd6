/*
 * Single-method hook that MainActivity implements to start a credentials fetch.
 */
package se.norsazo.melodifestivalen

interface FetchCredentials {
    fun launch()
}
