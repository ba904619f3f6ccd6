/*
 * Defines the language codes the player uses for Swedish and its accessibility variants, a fixed
 * list of on-demand test tracks, and a sample track set. Each full code is DEFAULT_LANGUAGE_CODE
 * followed by the matching suffix constant, so "sv" plus "-x-ad" gives "sv-x-ad". The suffix
 * constants let a code be matched by its ending whatever the base language is. The sample set
 * gives text, audio and video lists with exactly one selected entry in each.
 */
package se.norsazo.player.common.model

import se.norsazo.player.common.model.tracks.AvailableTracks
import se.norsazo.player.common.model.tracks.MediaTrack
import se.norsazo.player.common.model.tracks.Track

/**
 * Base of every derived code below, so changing it changes all four of them.
 */
internal const val DEFAULT_LANGUAGE_CODE = "sv"
/**
 * Gives "sv-x-tal"; the legacy form on the next line drops the "x-" segment.
 */
internal const val LANGUAGE_CODE_SPOKEN_CAPTIONS = "$DEFAULT_LANGUAGE_CODE-x-tal"
internal const val LANGUAGE_CODE_LEGACY_SPOKEN_CAPTIONS = "$DEFAULT_LANGUAGE_CODE-tal"
internal const val LANGUAGE_CODE_CLEAR_SPEECH = "$DEFAULT_LANGUAGE_CODE-x-tydligaretal"
internal const val LANGUAGE_CODE_AUDIO_DESCRIPTION = "$DEFAULT_LANGUAGE_CODE-x-ad"
/**
 * Matches the tail of LANGUAGE_CODE_SPOKEN_CAPTIONS, so
 * "sv-x-tal".endsWith(SPOKEN_CAPTIONS_SUFFIX) is true.
 */
internal const val SPOKEN_CAPTIONS_SUFFIX = "-x-tal"
/**
 * "-tal" is also the tail of "-x-tal", so any string ending in SPOKEN_CAPTIONS_SUFFIX ends in this
 * one too. An endsWith test for the legacy suffix matches both codes unless the longer suffix is
 * checked first.
 */
internal const val LEGACY_SPOKEN_CAPTIONS_SUFFIX = "-tal"
/**
 * Gives "sv-x-tydligaretal" when joined to the default code, and it does not end in "-tal".
 */
internal const val CLEAR_SPEECH_SUFFIX = "-x-tydligaretal"
internal const val AUDIO_DESCRIPTION_SUFFIX = "-x-ad"

/**
 * Twenty entries, each pairing an svtId with a display title, kept in the order written. The
 * titles run from 2 to 12 and then from 17 to 25, so a title number is not the entry's position in
 * the list.
 */
internal val tracks =
    listOf(
        MediaTrack.OnDemand(svtId = "ewqAZ5N", title = "Testbild 2"),
        MediaTrack.OnDemand(svtId = "jEqVAw9", title = "Testbild 3"),
        MediaTrack.OnDemand(svtId = "KXvMLkA", title = "Testbild 4"),
        MediaTrack.OnDemand(svtId = "K5dYARn", title = "Testbild 5"),
        MediaTrack.OnDemand(svtId = "8orAkQk", title = "Testbild 6"),
        MediaTrack.OnDemand(svtId = "jdP36A1", title = "Testbild 7"),
        MediaTrack.OnDemand(svtId = "Kw1Erp7", title = "Testbild 8"),
        MediaTrack.OnDemand(svtId = "ja4JYvB", title = "Testbild 9"),
        MediaTrack.OnDemand(svtId = "jdPz6Pd", title = "Testbild 10"),
        MediaTrack.OnDemand(svtId = "8Zm5xLN", title = "Testbild 11"),
        MediaTrack.OnDemand(svtId = "8zVZ7VE", title = "Testbild 12"),
        MediaTrack.OnDemand(svtId = "jzVybrw", title = "Testbild 17"),
        MediaTrack.OnDemand(svtId = "KQ7y9Gg", title = "Testbild 18"),
        MediaTrack.OnDemand(svtId = "e72wbrQ", title = "Testbild 19"),
        MediaTrack.OnDemand(svtId = "KABpYqW", title = "Testbild 20"),
        MediaTrack.OnDemand(svtId = "jXYP5Q7", title = "Testbild 21"),
        MediaTrack.OnDemand(svtId = "KQ7VEPo", title = "Testbild 22"),
        MediaTrack.OnDemand(svtId = "j4zP3B1", title = "Testbild 23"),
        MediaTrack.OnDemand(svtId = "K164Goz", title = "Testbild 24"),
        MediaTrack.OnDemand(svtId = "K162xE1", title = "Testbild 25"),
    )
/**
 * Every entry has id "0", so ids cannot tell these tracks apart; language, label and
 * isSelected are what differ.
 */
internal val previewTracks =
    AvailableTracks(
        textTracks =
            listOf(
                Track.SubtitleTrack(id = "0", languageCode = null, 1, label = "Av", isSelected = false),
                Track.SubtitleTrack(
                    id = "0",
                    languageCode = DEFAULT_LANGUAGE_CODE,
                    1,
                    label = "Svenska",
                    isSelected = true
                ),
            ),
        audioTracks =
            listOf(
                Track.AudioTrack(
                    id = "0",
                    1,
                    languageCode = DEFAULT_LANGUAGE_CODE,
                    label = "Svenska",
                    isSelected = false
                ),
                Track.AudioTrack(
                    id = "0",
                    1,
                    languageCode = LANGUAGE_CODE_AUDIO_DESCRIPTION,
                    label = "Syntolkat",
                    isSelected = true
                ),
                Track.AudioTrack(
                    id = "0",
                    1,
                    languageCode = LANGUAGE_CODE_CLEAR_SPEECH,
                    label = "Tydligare Tal",
                    isSelected = false
                ),
                Track.AudioTrack(
                    id = "0",
                    1,
                    languageCode = LANGUAGE_CODE_SPOKEN_CAPTIONS,
                    label = "Uppläst undertext",
                    isSelected = false
                )
            ),
        videoTracks =
            listOf(
                Track.VideoTrack(
                    id = "0",
                    1,
                    languageCode = DEFAULT_LANGUAGE_CODE,
                    label = "Original",
                    isSelected = false,
                    mutableListOf()
                ),
                Track.VideoTrack(
                    id = "0",
                    1,
                    languageCode = DEFAULT_LANGUAGE_CODE,
                    label = "Teckenspråktolkat",
                    isSelected = true,
                    mutableListOf()
                ),
            ),
    )
