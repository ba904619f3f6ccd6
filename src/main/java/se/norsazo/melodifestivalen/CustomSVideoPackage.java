/*
 * Registers this app's native pieces with React Native: SVTVideoPlayer as a view manager, and
 * SharedData plus a separate SVTVideoPlayer as native modules. Both are built from the login
 * provider and application given at construction.
 */
package se.norsazo.melodifestivalen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.norsazo.share.login.provider.service.PushShareLoginProvider;

public class CustomSVideoPackage implements ReactPackage {

    /**
     * Stays null until createNativeModules runs, and each call replaces it with the newly created
     * module.
     */
    public SharedData sharedData;
    private MainApplication app;
    private PushShareLoginProvider provider;

    public CustomSVideoPackage(PushShareLoginProvider provider, MainApplication app) {
        this.provider = provider;
        this.app = app;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Builds its own SVTVideoPlayer, a different instance from the one added to the native
        // modules below.
        return Arrays.<ViewManager>asList(new SVTVideoPlayer(reactContext, this.app));
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<NativeModule>();

        sharedData = new SharedData(reactContext, this.provider, this.app);
        modules.add(sharedData);
        modules.add(new SVTVideoPlayer(reactContext, this.app));

        return modules;
    }

}
