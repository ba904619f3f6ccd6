/*
 * Replaces the parts of React Native that need native code with plain Java so that the real app
 * classes can run on the JVM, and records what would have gone to JavaScript. install resets the
 * shared state. The JavaScript-module proxies append to jsCalls, which JavaScriptSide.events
 * reads, and printCalls decides whether each call is also printed. The shadows act only on the
 * classes a test lists in its @Config.
 */
package se.norsazo.melodifestivalen.host;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.SoLoader;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric stand-ins for React Native's native half (Hermes and the JNI bridge), which can't load on the JVM:
 * the native maps, the native library loading, the JavaScript bundle's start and the JavaScript side that receives
 * calls from native modules. Use with {@code @Config(shadows = {...}, instrumentedPackages = {...})} as
 * {@link AppRun} does, and call {@link #install()} first in the sandbox.
 */
public final class ReactNativeShadows {
    private ReactNativeShadows() {}

    /** Feature flags from their Java defaults instead of the native ones; prints the calls to JavaScript when asked. */
    public static void install(boolean print) {
        // Loads the feature flags' test defaults; clearing jsCalls makes each run's log start
        // empty.
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        printCalls = print;
        jsCalls.clear();
    }

    /** A call that reached JavaScript: the module, its method and the arguments. */
    public static final class JsCall {
        public final String module;
        public final String method;
        public final List<Object> args;

        JsCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            // A Proxy passes null args for a method with no parameters; this keeps args a list
            // either way.
            this.args = args == null ? List.of() : Arrays.asList(args);
        }

        @Override
        public String toString() {
            // A module M, method m and arguments 1 and x print as M.m[1, x], using List's own
            // toString.
            return module + "." + method + args;
        }
    }

    /** Every call that reached the JavaScript side, in order. */
    public static final List<JsCall> jsCalls = new ArrayList<>();

    /** The JavaScript side: each module is a proxy that records its calls, and prints them when asked to. */
    public static boolean printCalls = false;

    /**
     * Hands out Java-only maps and arrays where React Native would build native-backed ones, so
     * modules can still assemble payloads.
     */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        public static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        public static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }

    /**
     * init does nothing and loadLibrary reports success without loading anything, so code that
     * loads libraries carries on.
     */
    @Implements(SoLoader.class)
    public static class ShadowSoLoader {
        @Implementation
        public static void init(Context context, boolean nativeExopackage) {}

        @Implementation
        public static boolean loadLibrary(String name) {
            return true;
        }
    }

    /** The JavaScript bundle can't run (Hermes is native): the host plays the JavaScript side instead. */
    @Implements(ReactInstanceManager.class)
    public static class ShadowReactInstanceManager {
        /**
         * Doing nothing here keeps the instance manager from starting the JavaScript bundle.
         */
        @Implementation
        public void createReactContextInBackground() {}
    }

    @Implements(BridgeReactContext.class)
    public static class ShadowBridgeReactContext {
        @Implementation
        public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
            // Each call builds a new proxy for the requested interface; every interface method it
            // receives is logged under the interface's simple name and returns null, which fits
            // the void methods of JavaScript modules.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                // Object's methods, such as toString and equals, run on this shadow instance
                // instead of being logged.
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                JsCall call = new JsCall(type.getSimpleName(), method.getName(), args);
                // Appends under the list's own lock, the same lock events() takes.
                synchronized (jsCalls) {
                    jsCalls.add(call);
                }
                if (printCalls) System.out.println("to JavaScript: " + call);
                return null;
            }));
        }
    }
}
