/*
 * Brings up the real application under Robolectric and then acts as React Native's JavaScript half
 * toward the video component. The constructor starts the startup provider and the activity and
 * takes the CustomSVideoPackage from the instance manager. It then builds the view manager, its
 * view and the SharedData module on one BridgeReactContext and puts the view on screen. After
 * that, command, tap, idle and saveScreen drive and capture that view, and events reads back what
 * the ReactNativeShadows proxies logged.
 */
package se.norsazo.melodifestivalen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.startup.InitializationProvider;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.norsazo.melodifestivalen.CustomSVideoPackage;
import se.norsazo.melodifestivalen.MainActivity;
import se.norsazo.melodifestivalen.MainApplication;
import se.norsazo.melodifestivalen.SVTVideoPlayer;
import se.norsazo.melodifestivalen.SharedData;

/**
 * The host's part of a run: the platform starts the manifest's providers and MainActivity; then the JavaScript
 * side, which can't run here, is played from Java as React Native would: the app's own CustomSVideoPackage gives
 * the SVTVideoPlayer view and the SharedData module, and commands go to the view manager.
 * Needs the shadows of {@link ReactNativeShadows}.
 */
public final class JavaScriptSide {
    public final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> activityController;
    public final MainActivity activity;
    public final CustomSVideoPackage videoPackage;
    public final SVTVideoPlayer viewManager;
    public final FrameLayout view;
    public final SharedData sharedData;

    public JavaScriptSide(Intent launch, boolean printCalls) {
        // Must come first: it clears the shared call log and sets the feature flags before the
        // activity and the package code below run.
        ReactNativeShadows.install(printCalls);
        // The authority is the package name plus .androidx-startup, the one androidx.startup's
        // InitializationProvider is registered under, so the manifest's initializers run before
        // the activity is built.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        activityController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = activityController.get();
        CustomSVideoPackage found = null;
        // If more than one CustomSVideoPackage is listed the last one wins; if none is,
        // videoPackage ends up null.
        for (ReactPackage p : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (p instanceof CustomSVideoPackage) found = (CustomSVideoPackage) p;
        }
        videoPackage = found;
        BridgeReactContext reactContext = new BridgeReactContext(app);
        // Resuming the context with the activity gives the views and modules created from it a
        // current activity.
        reactContext.onHostResume(activity);
        // Relies on the package listing SVTVideoPlayer first among its view managers and
        // SharedData first among its native modules.
        viewManager = (SVTVideoPlayer) videoPackage.createViewManagers(reactContext).get(0);
        // Created with view tag 1 and the three optional arguments left null.
        view = viewManager.createView(1, new ThemedReactContext(reactContext, activity), null, null, null);
        sharedData = (SharedData) videoPackage.createNativeModules(reactContext).get(0);
        activity.setContentView(view);
        // A short idle lets the first layout and any posted work run before callers act on the
        // view.
        idle(100);
    }

    /** Sends a command to the video view, as JavaScript's dispatchViewManagerCommand does. */
    public void command(String name, Object... args) {
        // The view attaches the player when it is first composed; JavaScript's commands come after the mount.
        long deadline = System.currentTimeMillis() + 10_000;
        while (viewManager.getPlayerManager().getMediaSession() == null && System.currentTimeMillis() < deadline) idle(10);
        // Reached once the media session exists or after 10 s of wall-clock time, whichever comes
        // first; the command is sent in both cases, with its arguments wrapped in the
        // JavaOnlyArray a JavaScript call would deliver.
        viewManager.receiveCommand(view, name, JavaOnlyArray.of(args));
    }

    /** The names of the view's events that reached JavaScript, in order. */
    public List<String> events() {
        List<String> names = new ArrayList<>();
        // Locked because the proxies append to the same list under this lock, possibly from
        // another thread.
        synchronized (ReactNativeShadows.jsCalls) {
            for (ReactNativeShadows.JsCall call : ReactNativeShadows.jsCalls) {
                // receiveEvent's second argument is the event name, as in
                // RCTEventEmitter.receiveEvent(targetTag, eventName, event); other calls are
                // skipped.
                if (call.method.equals("receiveEvent")) names.add((String) call.args.get(1));
            }
        }
        return names;
    }

    /** Lets the main looper's clock run for the given time, in steps that keep it near real time. */
    public static void idle(long millis) {
        // Runs in 10 ms steps, so a length not divisible by 10 rounds up: idle(15) runs two steps,
        // or 20 ms, and idle(0) runs none.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            SystemClock.sleep(0);
        }
    }

    /** A finger's tap in the middle of the view, as a user shows the controls. */
    public void tap() {
        long now = SystemClock.uptimeMillis();
        // The centre comes from the laid-out size; before layout both sizes are 0 and the tap
        // lands at 0,0.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same position with an event time 50 ms later, so the pair reads as one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Saves what the activity's window shows as a PNG. */
    public static void saveScreen(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view; Bitmap.createBitmap throws if either size is 0, so the window
        // must be laid out first, and drawing relies on the native graphics mode that AppRun sets.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect; an existing file is
            // overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
