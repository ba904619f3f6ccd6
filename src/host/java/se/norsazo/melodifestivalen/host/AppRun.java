package se.norsazo.melodifestivalen.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.norsazo.melodifestivalen.CustomSVideoPackage;
import se.norsazo.melodifestivalen.MainActivity;
import se.norsazo.melodifestivalen.MainApplication;
import se.norsazo.melodifestivalen.SVTVideoPlayer;
import se.norsazo.melodifestivalen.SharedData;

/**
 * The app as React Native would run it, with the JavaScript side played from here (see {@link Start}).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReactNativeShadows.ShadowArguments.class, ReactNativeShadows.ShadowSoLoader.class,
        ReactNativeShadows.ShadowBridgeReactContext.class}, instrumentedPackages = {"com.facebook.react.bridge", "com.facebook.soloader"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        ReactNativeShadows.printCalls = true;
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        CustomSVideoPackage videoPackage = null;
        for (ReactPackage p : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (p instanceof CustomSVideoPackage) videoPackage = (CustomSVideoPackage) p;
        }
        BridgeReactContext reactContext = new BridgeReactContext(app);
        reactContext.onHostResume(activity);
        ThemedReactContext themed = new ThemedReactContext(reactContext, activity);
        SVTVideoPlayer viewManager = (SVTVideoPlayer) videoPackage.createViewManagers(reactContext).get(0);
        FrameLayout view = (FrameLayout) viewManager.createView(1, themed, null, null, null);
        activity.setContentView(view);
        idle(500);

        Deque<String> words = new ArrayDeque<>(Arrays.asList(System.getProperty(Start.COMMANDS).split(" ")));
        String videoId = words.removeFirst();
        System.out.println("JavaScript: playVideo " + videoId);
        viewManager.receiveCommand(view, "playVideo", JavaOnlyArray.of(videoId, true, true));
        idle(1500);
        while (!words.isEmpty()) {
            String command = words.removeFirst();
            JavaOnlyArray args = new JavaOnlyArray();
            if (command.equals("seek") || command.equals("wait")) args.pushString(words.removeFirst());
            if (command.equals("setMute")) args.pushBoolean(Boolean.parseBoolean(words.removeFirst()));
            System.out.println("JavaScript: " + command + " " + args);
            if (command.equals("wait")) idle(Long.parseLong(args.getString(0)));
            else viewManager.receiveCommand(view, command, args);
            idle(500);
        }
        NativeModule[] modules = videoPackage.createNativeModules(reactContext).toArray(new NativeModule[0]);
        SharedData sharedData = (SharedData) modules[0];
        viewManager.isMuted(new PromiseImpl(
                a -> System.out.println("JavaScript: isMuted resolved " + Arrays.toString(a)),
                a -> System.out.println("JavaScript: isMuted rejected " + Arrays.toString(a))));
        System.out.println("JavaScript: SharedData.saveData");
        sharedData.saveData("[{\"unoId\":\"u1\",\"firstName\":\"Anna\",\"lastName\":\"Svensson\",\"refreshToken\":\"r1\","
                + "\"email\":\"anna@example.com\",\"userName\":\"anna\",\"lastUpdated\":1700000000}]");
        System.out.println("JavaScript: SharedData.getPlayData");
        sharedData.getPlayData(new PromiseImpl(
                a -> System.out.println("JavaScript: getPlayData resolved " + Arrays.toString(a)),
                a -> System.out.println("JavaScript: getPlayData rejected " + Arrays.toString(a))));
        idle(500);
        System.out.println("JavaScript: SharedData.clearData");
        sharedData.clearData();

        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(608, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 608);
        Bitmap bitmap = Bitmap.createBitmap(1080, 608, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty(Start.SCREENSHOT))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
