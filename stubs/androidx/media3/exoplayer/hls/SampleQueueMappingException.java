// Stand-in for androidx.media3.exoplayer.hls.SampleQueueMappingException (media3-exoplayer-hls is
// not served at 1.5.1): HLS throws it when a sample queue can't be bound to a track group.
package androidx.media3.exoplayer.hls;

import androidx.annotation.Nullable;
import java.io.IOException;

/** Thrown when it is not possible to map a TrackGroup to a SampleQueue. */
public final class SampleQueueMappingException extends IOException {

  /**
   * @param mimeType The MIME type of the TrackGroup whose bind failed.
   */
  public SampleQueueMappingException(@Nullable String mimeType) {
    super("Unable to bind a sample queue to TrackGroup with MIME type " + mimeType + ".");
  }
}
