package com.valvavo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.valvavo.agent.AgentLoop
import com.valvavo.agent.TapprAgent

/**
 * React Native bridge to the phone agent: runs tasks off the main thread, relays each progress
 * line to JS as an AgentProgress event, and resolves each run's result as a map with status
 * (success, failure or needs_input), text and options.
 */
class NativeCompanion(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    companion object {
        /** The model API key, set from JS by setApiKey. */
        @Volatile
        var apiKey: String = ""

        /** The model API's base URL; runs and tests point it at a local server. */
        @Volatile
        var apiBaseUrl: String = "https://api.openai.com/v1"
    }

    override fun getName(): String = "NativeCompanion"

    @ReactMethod
    fun setApiKey(key: String) {
        apiKey = key.trim()
    }

    @ReactMethod
    fun runAgentTask(task: String, promise: Promise) {
        runOffMain(promise) { TapprAgent.run(reactApplicationContext, task, ::emitProgress) }
    }

    @ReactMethod
    fun replyToAgent(reply: String, promise: Promise) {
        runOffMain(promise) { TapprAgent.reply(reply) }
    }

    @ReactMethod
    fun cancelAgent() {
        TapprAgent.cancel()
    }

    private fun emitProgress(line: String) {
        val params = Arguments.createMap()
        params.putString("text", line)
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("AgentProgress", params)
    }

    private fun runOffMain(promise: Promise, run: () -> AgentLoop.LoopResult) {
        Thread {
            try {
                promise.resolve(resultMap(run()))
            } catch (error: Exception) {
                promise.reject("AGENT_ERROR", error)
            }
        }.start()
    }

    private fun resultMap(result: AgentLoop.LoopResult): WritableMap {
        val map = Arguments.createMap()
        val options = Arguments.createArray()
        when (result) {
            is AgentLoop.LoopResult.Success -> {
                map.putString("status", "success")
                map.putString("text", result.summary)
            }
            is AgentLoop.LoopResult.Failure -> {
                map.putString("status", "failure")
                map.putString("text", result.message)
            }
            is AgentLoop.LoopResult.NeedsInput -> {
                map.putString("status", "needs_input")
                map.putString("text", result.question)
                result.options.forEach { options.pushString(it) }
            }
        }
        map.putArray("options", options)
        return map
    }
}
