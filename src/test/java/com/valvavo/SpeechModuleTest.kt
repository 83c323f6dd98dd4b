/*
 * Exercises SpeechModule through its React Native calls under Robolectric shadows, covering speech
 * recognition events, MP3 playback from a cache file and streamed PCM playback. Each test reads
 * what reached JS from the context's emittedEvents and how promises settled from one shared list.
 * It advances the main looper by hand, so queued callbacks and simulated playback time run only
 * when run() is called. JUnit builds a new instance for each test, so context, module and settled
 * start empty every time.
 */
package com.valvavo

import android.content.ComponentName
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.speech.IRecognitionService
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SpeechModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    /**
     * single() fails when the package creates no SpeechModule or more than one.
     */
    private val module =
        TapprPackage().createNativeModules(context).filterIsInstance<SpeechModule>().single()
    private val settled = mutableListOf<Any?>()
    /**
     * Records resolve values and reject codes in call order, so one list shows both outcomes;
     * reject messages and throwables are dropped.
     */
    private val promise = object : Promise {
        override fun resolve(value: Any?) { settled += value }
        override fun reject(code: String, message: String?) { settled += code }
        override fun reject(code: String, throwable: Throwable?) { settled += code }
    }

    private fun events() = context.emittedEvents.map { it.first }
    private fun payload(index: Int) = (context.emittedEvents[index].second as WritableMap).toHashMap()
    /**
     * Runs everything due on the main looper within ms of simulated time; with the default 0 it
     * only drains what is already queued.
     */
    private fun run(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun recognitionSendsEveryMatchTheEndAndErrorsToJs() {
        val service = ComponentName(app, "Recognizer")
        // A service registered with the recognition intent filter makes a recognizer available;
        // the next test leaves this out to reach the unavailable path.
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        module.startListening("en-US")
        run()
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val shadow = shadowOf(recognizer)
        // The language given to startListening must arrive as the recognizer intent's
        // EXTRA_LANGUAGE.
        assertEquals("en-US", shadow.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val matches = arrayListOf("call mom", "call tom")
        shadow.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, matches) })
        shadow.triggerOnEndOfSpeech()
        shadow.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // Results, end of speech and the error each produce one event, in the order they were
        // triggered.
        assertEquals(listOf("SpeechResults", "SpeechEnd", "SpeechError"), events())
        assertEquals(matches, (payload(0)["value"] as WritableArray).toArrayList())
        // ERROR_NO_MATCH is 7, and the message carries the raw code.
        assertEquals("Speech error code: 7", payload(2)["error"])

        // The shadow's recognition service ignores every call, so a recording one takes its place.
        val impl = ReflectionHelpers.getField<Any>(recognizer, "mDelegate")
        val calls = mutableListOf<String>()
        val type = arrayOf(IRecognitionService::class.java)
        // Records every method name called on the service; asBinder gets a real Binder, and every
        // other call returns null.
        val recorder = Proxy.newProxyInstance(javaClass.classLoader, type) { _, m, _ ->
            calls += m.name
            if (m.name == "asBinder") Binder() else null
        }
        // Swapped in after startListening, so the call that stopListening makes on the service can
        // be seen.
        ReflectionHelpers.setField(impl, "mService", recorder)
        module.stopListening()
        run()
        assertTrue("stopListening" in calls)
        module.destroyRecognizer()
        run()
        assertTrue(shadow.isDestroyed)
    }

    @Test
    fun recognitionWithoutAServiceSendsOneError() {
        module.startListening("en-US")
        run()
        assertEquals(listOf("SpeechError"), events())
        // Without a registered recognition service, startListening emits only this one error
        // event.
        assertEquals("Speech recognition not available on this device", payload(0)["error"])
    }

    /** Registers [media] for the cached file, plays [MP3] and returns the player's shadow. */
    private fun playMp3(media: MediaInfo): ShadowMediaPlayer {
        // The media info is keyed by this path, so it must be the same file that playAudio writes.
        val path = File(app.cacheDir, "tappr_tts.mp3").absolutePath
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), media)
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of whichever MediaPlayer playAudio creates during run().
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        module.playAudio(Base64.encodeToString(MP3, Base64.DEFAULT), promise)
        run()
        // Non-null only if playAudio created a player while the looper ran.
        return player!!
    }

    @Test
    fun mp3IsPlayedFromTheCacheAndResolvesWhenDone() {
        // MediaInfo(1_000, 100) is a clip of 1000 ms that takes 100 ms to prepare, so playback
        // runs from about 100 ms to about 1100 ms.
        playMp3(MediaInfo(1_000, 100))
        assertArrayEquals(MP3, File(app.cacheDir, "tappr_tts.mp3").readBytes())
        // At 500 ms playback has started but has not finished, so only the start event exists and
        // the promise is still open.
        run(500)
        assertEquals(listOf("SpeechSpeakingStart"), events())
        assertEquals(emptyList<Any?>(), settled)
        // At 1500 ms the clip is over, so the end event fires and the promise resolves true.
        run(1_000)
        assertEquals(listOf("SpeechSpeakingStart", "SpeechSpeakingEnd"), events())
        assertEquals(listOf<Any?>(true), settled)
    }

    @Test
    fun mp3FailuresRejectAndStopReleasesThePlayer() {
        // An error scheduled 200 ms into playback interrupts the clip before it ends.
        val media = MediaInfo(1_000, 100).apply { scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
        playMp3(media)
        run(2_000)
        // The playback error rejects with PLAYBACK_ERROR instead of resolving.
        assertEquals(listOf<Any?>("PLAYBACK_ERROR"), settled)

        settled.clear()
        // A string that is not valid Base64 rejects with ERROR.
        module.playAudio("not base64!", promise)
        run()
        assertEquals(listOf<Any?>("ERROR"), settled)

        val player = playMp3(MediaInfo(1_000, 100))
        run(500)
        module.stopAudio()
        run()
        // stopAudio releases the player, which moves its shadow to END.
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        // The stopped call's promise is settled, not left waiting.
        assertEquals(listOf<Any?>("ERROR", false), settled)
    }

    @Test
    fun pcmChunksReachTheTrackInOrder() {
        val written = mutableListOf<Byte>()
        ShadowAudioTrack.addAudioDataListener { _, data, format ->
            assertEquals(24_000, format.sampleRate)
            written += data.toList()
        }
        // Two distinct chunks, so a swap in their order would show in the byte comparison below.
        val first = byteArrayOf(1, 0, -1, -1)
        val second = byteArrayOf(0, 64, 0, -64)
        module.startPcmPlayer(24_000)
        module.writePcm(Base64.encodeToString(first, Base64.DEFAULT))
        module.writePcm(Base64.encodeToString(second, Base64.DEFAULT))
        // The write after stopPcmPlayer must not reach the track, so only first followed by second
        // is expected.
        module.stopPcmPlayer()
        module.writePcm(Base64.encodeToString(first, Base64.DEFAULT))
        assertEquals((first + second).toList(), written)
        // The PCM player's start and stop produce the same start and end events as MP3 playback.
        assertEquals(listOf("SpeechSpeakingStart", "SpeechSpeakingEnd"), events())
    }

    private companion object {
        /** The opening bytes of an MP3 frame: playback is simulated, so only the bytes matter. */
        val MP3 = byteArrayOf(-1, -5, -112, 100, 0, 0, 0, 0)
    }
}
