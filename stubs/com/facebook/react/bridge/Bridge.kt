// Stand-in for React Native's bridge, whose native runtime cannot load on the JVM: only the
// members this app calls, recording what the modules send to the JS side.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Marks a module method that JS may call. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/** Settles a JS promise once. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
}

/** A map sent to JS. */
class WritableMap {
    private val values = LinkedHashMap<String, Any?>()
    fun putString(key: String, value: String?) { values[key] = value }
    fun putArray(key: String, value: WritableArray?) { values[key] = value }
    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

/** An array sent to JS. */
class WritableArray {
    private val values = ArrayList<Any?>()
    fun pushString(value: String?) { values += value }
    fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}

object Arguments {
    @JvmStatic fun createMap(): WritableMap = WritableMap()
    @JvmStatic fun createArray(): WritableArray = WritableArray()
}

/**
 * The app's context as React Native hands it to modules. Its event emitter records each event
 * name with its payload in [emittedEvents], in the order JS would receive them.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    val emittedEvents: MutableList<Pair<String, Any?>> = java.util.Collections.synchronizedList(mutableListOf())

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) { emittedEvents += eventName to data }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getJSModule(moduleInterface: Class<T>): T = emitter as T
}

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(
    val reactApplicationContext: ReactApplicationContext,
) : NativeModule
