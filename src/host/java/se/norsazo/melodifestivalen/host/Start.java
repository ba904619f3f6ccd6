/*
 * Command-line entry point. It starts the video API, collector and asset-links servers and points
 * the app's URL settings at them through system properties. It passes the command words and the
 * screenshot path the same way to AppRun, which it runs in-process through JUnit. After the run it
 * prints any failures and the collector's counts and exits with a status that reports success.
 */
package se.norsazo.melodifestivalen.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import se.norsazo.melodifestivalen.SVTVideoPlayer;
import se.norsazo.player.settings.ApiEnvironment;
import se.norsazo.player.settings.DittoEnvironment;
import se.norsazo.share.login.provider.service.DigitalAssetLinksService;
import se.norsazo.stubs.AssetLinksServer;
import se.norsazo.stubs.CollectorServer;
import se.norsazo.stubs.VideoApiServer;

/**
 * The start: does the host's part. Starts the stand-in servers on 127.0.0.1, points the app's settings at them,
 * then runs {@link AppRun} under Robolectric, which starts the real MainApplication and MainActivity and plays the
 * JavaScript side. Arguments: a video id, then commands: seek MILLIS, pause, play, setMute true|false, stop, wait MILLIS,
 * screen (saves the screen again).
 */
public final class Start {
    static final String COMMANDS = "se.norsazo.melodifestivalen.host.commands";
    static final String SCREENSHOT = "se.norsazo.melodifestivalen.host.screenshot";

    public static void main(String[] args) throws Exception {
        // Joins and re-splits on any whitespace, so "abc  seek 5" and a single argument "abc seek
        // 5" give the same words; with no arguments the result is one empty word, which AppRun
        // takes as the video id.
        args = String.join(" ", args).trim().split("\\s+");
        try (VideoApiServer video = new VideoApiServer(0);
             CollectorServer collector = new CollectorServer(0);
             AssetLinksServer assetLinks = new AssetLinksServer()) {
            System.setProperty(ApiEnvironment.URL_PROPERTY, video.baseUrl());
            System.setProperty(DittoEnvironment.URL_PROPERTY, video.dittoUrl());
            System.setProperty(SVTVideoPlayer.ANALYTICS_URL_PROPERTY, collector.baseUrl());
            System.setProperty(DigitalAssetLinksService.STATEMENTS_URL_PROPERTY, assetLinks.url());
            System.setProperty(COMMANDS, String.join(" ", args));
            // Keeps a screenshot path given with -D, otherwise target/screen.png.
            System.setProperty(SCREENSHOT, System.getProperty(SCREENSHOT, "target/screen.png"));
            Result result = new JUnitCore().run(AppRun.class);
            for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
            // Printed after the run so the counts cover everything the app sent during it.
            System.out.println("the collector received " + collector.videoEvents().size() + " video events, "
                    + collector.events().size() + " events");
            System.out.println(result.wasSuccessful() ? "screen saved to " + System.getProperty(SCREENSHOT) : "the run failed");
            // Exit status 0 on success, 1 on any failure.
            System.exit(result.wasSuccessful() ? 0 : 1);
        }
    }
}
