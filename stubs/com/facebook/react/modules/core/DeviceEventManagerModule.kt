// Stand-in for React Native's bridge, whose native runtime cannot load on the JVM: only the
// members this app calls, recording what the modules send to the JS side.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    /** The JS-side emitter that modules send device events through. */
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
