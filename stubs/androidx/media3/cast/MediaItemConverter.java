// Stand-in for androidx.media3.cast.MediaItemConverter (media3-cast is not served at 1.5.1): converts
// between media3 MediaItems and Cast MediaQueueItems.
package androidx.media3.cast;

import androidx.media3.common.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;

public interface MediaItemConverter {
  MediaItem toMediaItem(MediaQueueItem mediaQueueItem);

  MediaQueueItem toMediaQueueItem(MediaItem mediaItem);
}
