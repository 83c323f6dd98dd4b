/*
 * Bridges Android speech recognition and audio playback to React Native JavaScript. Recognition
 * and clip playback run through mainHandler on the main thread and report progress as device
 * events (SpeechResults, SpeechEnd, SpeechError, SpeechSpeakingStart, SpeechSpeakingEnd). Each new
 * call tears down the live SpeechRecognizer or MediaPlayer before replacing it. playAudio decodes
 * a base64 clip to a cache file and plays it with MediaPlayer. Its promise resolves true on
 * completion, resolves false when a later call or stopAudio cuts it off, and rejects on error. The
 * PCM path is separate: startPcmPlayer opens a streaming AudioTrack, writePcm feeds it decoded
 * base64 chunks, and stopPcmPlayer releases it.
 */
package com.valvavo

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

class SpeechModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Handler on the main looper, because SpeechRecognizer must be driven from the main thread; a
     * MediaPlayer created here also delivers its listeners on this looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var mediaPlayer: MediaPlayer? = null
    // The promise of the playAudio call whose player is still running.
    private var audioPromise: Promise? = null
    /**
     * Streaming track for the PCM path; it is non-null only between a successful startPcmPlayer
     * and the next stop, and writePcm drops chunks while it is null.
     */
    private var audioTrack: AudioTrack? = null

    override fun getName(): String {
        return "SpeechModule"
    }

    /**
     * Sends an event to JavaScript listeners through RCTDeviceEventEmitter; params may be null for
     * events that carry no data.
     */
    private fun emit(eventName: String, params: WritableMap?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    @ReactMethod
    fun startListening(languageTag: String) {
        // All recognizer work is posted to the main thread, so this method returns before
        // recognition starts and reports failures only as SpeechError events.
        mainHandler.post {
            try {
                if (!SpeechRecognizer.isRecognitionAvailable(reactApplicationContext)) {
                    val params: WritableMap = Arguments.createMap()
                    params.putString("error", "Speech recognition not available on this device")
                    emit("SpeechError", params)
                    return@post
                }

                // Tears down any recognizer from an earlier call, so only one session holds the
                // microphone and the old listener stops emitting.
                recognizer?.destroy()
                val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(reactApplicationContext)
                recognizer = speechRecognizer
                speechRecognizer.setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) {
                        // no-op
                    }

                    override fun onBeginningOfSpeech() {
                        // no-op
                    }

                    override fun onRmsChanged(rmsdB: Float) {
                        // no-op
                    }

                    override fun onBufferReceived(buffer: ByteArray?) {
                        // no-op
                    }

                    override fun onEndOfSpeech() {
                        emit("SpeechEnd", null)
                    }

                    override fun onError(error: Int) {
                        val params: WritableMap = Arguments.createMap()
                        // The numeric SpeechRecognizer error code is passed through unchanged for
                        // the JavaScript side to interpret.
                        params.putString("error", "Speech error code: $error")
                        emit("SpeechError", params)
                    }

                    override fun onResults(results: Bundle?) {
                        // A null bundle or missing list still emits SpeechResults, with an empty
                        // value array.
                        val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        val payload: WritableMap = Arguments.createMap()
                        val array: WritableArray = Arguments.createArray()
                        matches?.forEach { result -> array.pushString(result) }
                        payload.putArray("value", array)
                        emit("SpeechResults", payload)
                    }

                    override fun onPartialResults(partialResults: Bundle?) {
                        // no-op
                    }

                    override fun onEvent(eventType: Int, params: Bundle?) {
                        // no-op
                    }
                })

                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                    )
                    // languageTag is passed as given, for example en-US, with no validation here.
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
                    putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, reactApplicationContext.packageName)
                }
                speechRecognizer.startListening(intent)
            } catch (error: Exception) {
                val params: WritableMap = Arguments.createMap()
                params.putString("error", error.message ?: "Unknown speech error")
                emit("SpeechError", params)
            }
        }
    }

    @ReactMethod
    fun stopListening() {
        mainHandler.post {
            try {
                // Ends audio capture; the recognizer may still deliver onResults afterwards, and
                // the instance stays alive until destroyRecognizer.
                recognizer?.stopListening()
            } catch (_: Exception) {
                // Ignore cleanup errors.
            }
        }
    }

    @ReactMethod
    fun destroyRecognizer() {
        mainHandler.post {
            try {
                recognizer?.destroy()
                recognizer = null
            } catch (_: Exception) {
                // Ignore cleanup errors.
            }
        }
    }

    @ReactMethod
    fun playAudio(base64Audio: String, promise: Promise) {
        mainHandler.post {
            try {
                // Stops any earlier clip first, which settles that call's promise with false and
                // frees the shared temp file before it is overwritten.
                stopAudioInternal()
                val bytes = Base64.decode(base64Audio, Base64.DEFAULT)
                // Every clip reuses the same cache file name, so only one clip is on disk at a
                // time.
                val tempFile = File(reactApplicationContext.cacheDir, "tappr_tts.mp3")
                tempFile.writeBytes(bytes)

                val player = MediaPlayer()
                mediaPlayer = player
                player.apply {
                    setDataSource(tempFile.absolutePath)
                    // Playback begins only once asynchronous preparation finishes, so
                    // SpeechSpeakingStart marks the real audio start rather than this call.
                    setOnPreparedListener { player ->
                        emit("SpeechSpeakingStart", null)
                        player.start()
                    }
                    setOnCompletionListener {
                        emit("SpeechSpeakingEnd", null)
                        // Clears the stored promise before stopAudioInternal, so cleanup does not
                        // also resolve it with false; it then resolves with true.
                        audioPromise = null
                        stopAudioInternal()
                        promise.resolve(true)
                    }
                    setOnErrorListener { _, what, extra ->
                        audioPromise = null
                        // Same ordering as completion: clearing first keeps the promise from
                        // resolving with false before it is rejected. Returning true marks the
                        // error handled, so the completion listener is not called afterwards.
                        stopAudioInternal()
                        promise.reject("PLAYBACK_ERROR", "MediaPlayer error $what/$extra")
                        true
                    }
                    prepareAsync()
                }
                // Recorded after prepareAsync; the listeners run later on the main looper that
                // this block occupies, so the promise is stored before any of them fires.
                audioPromise = promise
            } catch (error: Exception) {
                // On a failed decode, write or setup, the partly built player is released and the
                // promise rejected; no earlier promise is pending here because the call at the top
                // already settled it.
                stopAudioInternal()
                promise.reject("ERROR", error)
            }
        }
    }

    @ReactMethod
    fun stopAudio() {
        mainHandler.post {
            stopAudioInternal()
        }
    }

    // --- Streaming PCM playback (base64 chunks → AudioTrack.write) ---

    @ReactMethod
    fun startPcmPlayer(sampleRate: Int) {
        // Unlike the recognizer and MediaPlayer methods, the PCM methods run directly on the
        // calling thread without mainHandler; any running track is stopped first.
        stopPcmInternal()

        var newAudioTrack: AudioTrack? = null
        try {
            val minBuf = AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            // The buffer holds at least one second of 16-bit mono audio at two bytes per sample:
            // at 24000 Hz that is 48000 bytes, unless getMinBufferSize asks for more.
            val bufSize = maxOf(minBuf, sampleRate * 2)
            newAudioTrack = AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
                bufSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
            // The field is set only after play() succeeds. If construction or play fails, the
            // error is swallowed, the new track is released and later writePcm calls are dropped.
            newAudioTrack.play()
            audioTrack = newAudioTrack
            Log.d("TapprAuto", "startPcmPlayer $sampleRate Hz")
            emit("SpeechSpeakingStart", null)
        } catch (error: Exception) {
            // Releases the new track only if it was never stored; if the failure came after
            // assignment, for example from emit, the track stays live in audioTrack.
            if (audioTrack !== newAudioTrack) newAudioTrack?.release()
        }
    }

    @ReactMethod
    fun writePcm(base64Chunk: String) {
        // Chunks arriving before startPcmPlayer or after a stop are discarded silently.
        val at = audioTrack ?: return
        try {
            val bytes = Base64.decode(base64Chunk, Base64.DEFAULT)
            // In stream mode this write blocks until the whole chunk is queued; a decode or write
            // failure drops just this chunk.
            at.write(bytes, 0, bytes.size)
        } catch (error: Exception) {
            // no-op
        }
    }

    @ReactMethod
    fun stopPcmPlayer() {
        // SpeechSpeakingEnd is emitted even when no track was running.
        stopPcmInternal()
        emit("SpeechSpeakingEnd", null)
    }

    private fun stopPcmInternal() {
        try {
            // The field is cleared in finally, so later writes are dropped even when stop or
            // release throws.
            audioTrack?.let {
                it.stop()
                it.release()
            }
        } catch (_: Exception) {
            // ignore cleanup errors
        } finally {
            audioTrack = null
        }
    }

    private fun stopAudioInternal() {
        try {
            mediaPlayer?.run {
                // stop is called only on a playing player; a player still preparing or already
                // completed goes straight to release.
                if (isPlaying) stop()
                release()
            }
        } catch (_: Exception) {
            // ignore cleanup errors
        } finally {
            mediaPlayer = null
            // A player released before it finished settles its caller's promise with false.
            audioPromise?.resolve(false)
            audioPromise = null
        }
    }

    // Required for NativeEventEmitter
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
