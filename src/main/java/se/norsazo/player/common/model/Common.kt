package se.norsazo.player.common.model

import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track

internal const val DEFAULT_LANGUAGE_CODE = "sv"
/**
 * Each code is DEFAULT_LANGUAGE_CODE followed by the matching suffix below, so changing the base
 * code changes all four.
 */
internal const val LANGUAGE_CODE_SPOKEN_CAPTIONS = "$DEFAULT_LANGUAGE_CODE-x-tal"
internal const val LANGUAGE_CODE_LEGACY_SPOKEN_CAPTIONS = "$DEFAULT_LANGUAGE_CODE-tal"
internal const val LANGUAGE_CODE_CLEAR_SPEECH = "$DEFAULT_LANGUAGE_CODE-x-tydligaretal"
internal const val LANGUAGE_CODE_AUDIO_DESCRIPTION = "$DEFAULT_LANGUAGE_CODE-x-ad"
/**
 * A code ending in SPOKEN_CAPTIONS_SUFFIX also ends in LEGACY_SPOKEN_CAPTIONS_SUFFIX, so suffix
 * checks must test this longer one first to tell them apart.
 */
internal const val SPOKEN_CAPTIONS_SUFFIX = "-x-tal"
internal const val LEGACY_SPOKEN_CAPTIONS_SUFFIX = "-tal"
internal const val CLEAR_SPEECH_SUFFIX = "-x-tydligaretal"
internal const val AUDIO_DESCRIPTION_SUFFIX = "-x-ad"

/**
 * Entries keep the order listed here; the name alone carries the display number.
 */
internal val tracks =
    listOf(
        MediaTrack.OnDemand(id = "ewqAZ5N", name = "Testbild 2"),
        MediaTrack.OnDemand(id = "jEqVAw9", name = "Testbild 3"),
        MediaTrack.OnDemand(id = "KXvMLkA", name = "Testbild 4"),
        MediaTrack.OnDemand(id = "K5dYARn", name = "Testbild 5"),
        MediaTrack.OnDemand(id = "8orAkQk", name = "Testbild 6"),
        MediaTrack.OnDemand(id = "jdP36A1", name = "Testbild 7"),
        MediaTrack.OnDemand(id = "Kw1Erp7", name = "Testbild 8"),
        MediaTrack.OnDemand(id = "ja4JYvB", name = "Testbild 9"),
        MediaTrack.OnDemand(id = "jdPz6Pd", name = "Testbild 10"),
        MediaTrack.OnDemand(id = "8Zm5xLN", name = "Testbild 11"),
        MediaTrack.OnDemand(id = "8zVZ7VE", name = "Testbild 12"),
        MediaTrack.OnDemand(id = "jzVybrw", name = "Testbild 17"),
        MediaTrack.OnDemand(id = "KQ7y9Gg", name = "Testbild 18"),
        MediaTrack.OnDemand(id = "e72wbrQ", name = "Testbild 19"),
        MediaTrack.OnDemand(id = "KABpYqW", name = "Testbild 20"),
        MediaTrack.OnDemand(id = "jXYP5Q7", name = "Testbild 21"),
        MediaTrack.OnDemand(id = "KQ7VEPo", name = "Testbild 22"),
        MediaTrack.OnDemand(id = "j4zP3B1", name = "Testbild 23"),
        MediaTrack.OnDemand(id = "K164Goz", name = "Testbild 24"),
        MediaTrack.OnDemand(id = "K162xE1", name = "Testbild 25"),
    )
/**
 * Every entry has id "0", so ids cannot tell these tracks apart; language, label and
 * isLegacyDefault are what differ.
 */
internal val previewTracks =
    AvailableTracks(
        subtitles =
            listOf(
                Track.SubtitleTrack(id = "0", language = null, 1, label = "Av", isLegacyDefault = false),
                Track.SubtitleTrack(
                    id = "0",
                    language = DEFAULT_LANGUAGE_CODE,
                    1,
                    label = "Svenska",
                    isLegacyDefault = true
                ),
            ),
        audios =
            listOf(
                Track.AudioTrack(
                    id = "0",
                    1,
                    language = DEFAULT_LANGUAGE_CODE,
                    label = "Svenska",
                    isLegacyDefault = false,
                    channelCount = 0
                ),
                Track.AudioTrack(
                    id = "0",
                    1,
                    language = LANGUAGE_CODE_SPOKEN_CAPTIONS,
                    label = "Syntolkat",
                    isLegacyDefault = true,
                    channelCount = 0
                ),
                Track.AudioTrack(
                    id = "0",
                    1,
                    language = LANGUAGE_CODE_CLEAR_SPEECH,
                    label = "Tydligare Tal",
                    isLegacyDefault = false,
                    channelCount = 0
                ),
                Track.AudioTrack(
                    id = "0",
                    1,
                    language = LANGUAGE_CODE_AUDIO_DESCRIPTION,
                    label = "Uppläst undertext",
                    isLegacyDefault = false,
                    channelCount = 0
                )
            ),
        videos =
            listOf(
                Track.VideoTrack(
                    id = "0",
                    1,
                    language = DEFAULT_LANGUAGE_CODE,
                    label = "Original",
                    isLegacyDefault = false,
                    mutableListOf()
                ),
                Track.VideoTrack(
                    id = "0",
                    1,
                    language = DEFAULT_LANGUAGE_CODE,
                    label = "Teckenspråktolkat",
                    isLegacyDefault = true,
                    mutableListOf()
                ),
            ),
    )
