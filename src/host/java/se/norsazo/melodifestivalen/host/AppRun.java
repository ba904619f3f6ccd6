/*
 * Drives one scripted run of the app. It reads the video id, the command words and the screenshot
 * path from the system properties that Start sets, then starts the video through JavaScriptSide,
 * taps to show the controls and saves a first screenshot. It then replays each command, letting
 * the main looper run 500 ms after each one. It ends by calling the view manager's isMuted and the
 * SharedData module as JavaScript would, with each promise printing its outcome.
 */
package se.norsazo.melodifestivalen.host;

import android.content.Intent;

import com.facebook.react.bridge.PromiseImpl;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.norsazo.melodifestivalen.MainApplication;
import se.norsazo.player.SilentAacDecoder;

/**
 * The app as React Native would run it, with the JavaScript side played from here (see {@link Start}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, shadows = {ReactNativeShadows.ShadowArguments.class, ReactNativeShadows.ShadowSoLoader.class,
        ReactNativeShadows.ShadowReactInstanceManager.class, ReactNativeShadows.ShadowBridgeReactContext.class},
        instrumentedPackages = {"com.facebook.react.bridge", "com.facebook.soloader", "com.facebook.react.ReactInstanceManager"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        SilentAacDecoder.INSTANCE.install();
        String screenshot = System.getProperty(Start.SCREENSHOT);
        JavaScriptSide js = new JavaScriptSide(new Intent(Intent.ACTION_MAIN), true);
        // Start has already collapsed whitespace, so splitting on single spaces gives no empty
        // words; "abc seek 30000 screen" gives videoId abc, then seek with "30000", then screen.
        Deque<String> words = new ArrayDeque<>(Arrays.asList(System.getProperty(Start.COMMANDS).split(" ")));
        String videoId = words.removeFirst();
        System.out.println("JavaScript: playVideo " + videoId);
        js.command("playVideo", videoId, true, true);
        JavaScriptSide.idle(1500);
        js.tap();
        JavaScriptSide.idle(300);
        JavaScriptSide.saveScreen(js.activity, screenshot);
        while (!words.isEmpty()) {
            String command = words.removeFirst();
            Object[] args = {};
            // The value stays a String, so seek's millis reach receiveCommand as text; a command
            // word with no value after it makes removeFirst throw NoSuchElementException and the
            // run fails.
            if (command.equals("seek") || command.equals("wait")) args = new Object[] {words.removeFirst()};
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other word
            // gives false.
            if (command.equals("setMute")) args = new Object[] {Boolean.parseBoolean(words.removeFirst())};
            System.out.println("JavaScript: " + command + " " + Arrays.toString(args));
            // wait only lets the looper run and screen overwrites the same screenshot file;
            // neither reaches the view manager.
            if (command.equals("wait")) JavaScriptSide.idle(Long.parseLong((String) args[0]));
            else if (command.equals("screen")) JavaScriptSide.saveScreen(js.activity, screenshot);
            else js.command(command, args);
            JavaScriptSide.idle(500);
        }
        js.viewManager.isMuted(promise("isMuted"));
        System.out.println("JavaScript: SharedData.saveData");
        js.sharedData.saveData("[{\"unoId\":\"u1\",\"firstName\":\"Anna\",\"lastName\":\"Berg\",\"refreshToken\":\"r1\","
                + "\"email\":\"anna@example.se\",\"userName\":\"anna\",\"lastUpdated\":1700000000}]");
        System.out.println("JavaScript: SharedData.getPlayData");
        // The 500 ms idle after this gives work posted to the main looper time to run before
        // clearData is called.
        js.sharedData.getPlayData(promise("getPlayData"));
        JavaScriptSide.idle(500);
        System.out.println("JavaScript: SharedData.clearData");
        js.sharedData.clearData();
    }

    // Wraps a name in a PromiseImpl whose resolve and reject callbacks both print the arguments
    // they receive, prefixed with that name.
    private static PromiseImpl promise(String name) {
        return new PromiseImpl(
                a -> System.out.println("JavaScript: " + name + " resolved " + Arrays.toString(a)),
                a -> System.out.println("JavaScript: " + name + " rejected " + Arrays.toString(a)));
    }
}
