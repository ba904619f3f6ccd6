// Stand-in for androidx.media3.cast.CastPlayer (media3-cast is not served at 1.5.1): the Player that
// plays on a Cast receiver. Only its type is used so far (PlayerHolder tells the cast player apart).
package androidx.media3.cast;

import androidx.media3.common.BasePlayer;

public abstract class CastPlayer extends BasePlayer {}
