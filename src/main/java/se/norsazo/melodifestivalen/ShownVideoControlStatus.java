/*
 * Immutable holder of four boolean flags, one per video control: close, fullscreen, play and mute.
 * They are set once in the constructor and read through getters that subclasses cannot override.
 */
package se.norsazo.melodifestivalen;

public class ShownVideoControlStatus {
    private final boolean close;
    private final boolean fullscreenToggle;
    private final boolean playToggle;
    private final boolean muteToggle;

    public final boolean getClose() {
        return this.close;
    }

    public final boolean getFullscreenToggle() {
        return this.fullscreenToggle;
    }

    public final boolean getPlayToggle() {
        return this.playToggle;
    }

    public final boolean getMuteToggle() {
        return this.muteToggle;
    }

    /**
     * The four arguments are positional booleans, so swapping two still compiles without error.
     */
    public ShownVideoControlStatus(boolean close, boolean fullscreenToggle, boolean playToggle, boolean muteToggle) {
        this.close = close;
        this.fullscreenToggle = fullscreenToggle;
        this.playToggle = playToggle;
        this.muteToggle = muteToggle;

    }

}
