/*
 * Immutable pairing of a media MIME type with a SettingsState.
 */
package se.norsazo.player.common.model.state

import se.norsazo.player.common.model.tracks.MediaTrack

data class CurrentItemSettings(val mimeType: MediaTrack.MediaMimeType, val settingsState: SettingsState)
