/*
 * Supplies the app's React Native package list: the host passed in is unused, and each getPackages
 * call returns a new mutable list holding a MainReactPackage and then an OrientationPackage.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

import org.wonday.orientation.OrientationPackage;

/**
 * What React Native's autolinking generates in a Gradle build: the main package plus the packages of the npm
 * dependencies that MainApplication doesn't add itself (it adds LottiePackage and RNAndrowPackage).
 */
public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
            new MainReactPackage(),
            new OrientationPackage()
        ));
    }
}
