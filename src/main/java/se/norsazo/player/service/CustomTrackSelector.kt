/*
 * Lets the default Media3 selector pick a video selection, then rebuilds it so its track indices
 * are the ones returned by formatFilterService for the same group. The renderer index in the
 * pair's second slot is kept. Audio, text and other renderer choices are left to the parent.
 */
package se.norsazo.player.service

import android.content.Context
import android.util.Pair
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.MappingTrackSelector
import java.util.Arrays

class CustomTrackSelector(context: Context, trackSelectorParameters: TrackSelectionParameters, private val formatFilterService: FormatFilterService) : DefaultTrackSelector(context, trackSelectorParameters) {


    @Throws(ExoPlaybackException::class)
    override fun selectVideoTrack(mappedTrackInfo: MappingTrackSelector.MappedTrackInfo, rendererFormatSupports: Array<Array<IntArray>>, mixedMimeTypeSupports: IntArray, params: DefaultTrackSelector.Parameters): Pair<ExoTrackSelection.Definition, Int>? {
        // A null result means the parent chose no video track; it is returned unchanged.
        var result = super.selectVideoTrack(mappedTrackInfo, rendererFormatSupports, mixedMimeTypeSupports, params)
        result?.let {
            val definition: ExoTrackSelection.Definition? = it.first

                definition?.let {
                    // Only video selections are narrowed down to the supported formats
                    if (definition.group.type == C.TRACK_TYPE_VIDEO) {
                        val formats = formatFilterService.getSupportedVideoFormats(definition.group, definition.tracks)
                        // Arrays.copyOf over the full length gives a new array that is spread as
                        // the vararg tracks of the rebuilt definition.
                        result = Pair.create(ExoTrackSelection.Definition(definition.group, *Arrays.copyOf(formats, formats.size)), result!!.second)

                    }
                }

        }

        return result

    }
}
