// Stand-in for React Native's bridge, whose native runtime cannot load on the JVM: only the
// members this app calls, recording what the modules send to the JS side.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** What the React Native host asks an app package for: its native modules. */
interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
