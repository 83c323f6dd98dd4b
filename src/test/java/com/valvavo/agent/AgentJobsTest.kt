/*
 * Runs whole agent jobs through NativeCompanion as JS would, with a MockWebServer serving the
 * model API. The connected accessibility service shows a three-node notes screen: a label, an
 * editable field and a Delete button. Each test enqueues streamed model answers in the order they
 * will be consumed, runs a job and waits on a promise. It then reads the request bodies back to
 * check what the agent sent the model. apiBaseUrl is static, so setUp points it at the server and
 * tearDown restores it. requestBodies counts requests already taken, so each call returns only new
 * ones.
 */
package com.valvavo.agent

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.valvavo.AutomationAccessibilityService
import com.valvavo.NativeCompanion
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

/** The agent jobs as JS starts them, with the model served on 127.0.0.1 and a screen set by the test. */
@RunWith(RobolectricTestRunner::class)
class AgentJobsTest {
    private val server = MockWebServer()
    /**
     * Saved at construction because apiBaseUrl is shared across tests; tearDown puts it back.
     */
    private val savedBase = NativeCompanion.apiBaseUrl
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    private val companion = NativeCompanion(context)
    private lateinit var field: AccessibilityNodeInfo
    private lateinit var deleteButton: AccessibilityNodeInfo

    @Before
    fun setUp() {
        server.start()
        // trimEnd removes the trailing slash of the server URL, so a path appended later joins
        // with one slash.
        NativeCompanion.apiBaseUrl = server.url("/v1").toString().trimEnd('/')
        companion.setApiKey("sk-test")
        val service = Robolectric.setupService(AutomationAccessibilityService::class.java)
        // Called by reflection, as the system would once the service is turned on, so the agent
        // finds a connected service.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onServiceConnected")
        // The UI has been quiet for a while, so waitForIdle returns at once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val root = node("android.widget.FrameLayout", null, Rect(0, 0, 320, 470))
        field = node("android.widget.EditText", "", Rect(10, 100, 310, 160)).apply { isEditable = true; isClickable = true; isFocusable = true }
        // Writes set text back into the node so field.text can be read afterwards; every action
        // reports success.
        shadowOf(field).setOnPerformActionListener { action, args: Bundle? ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                field.text = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            }
            true
        }
        deleteButton = node("android.widget.Button", "Delete", Rect(200, 400, 310, 450)).apply { isClickable = true }
        // Accepts every action without changing anything, so performedActions shows whether a
        // click reached Delete.
        shadowOf(deleteButton).setOnPerformActionListener { _, _ -> true }
        // The child order gives the indexes that tool calls use: 0 is the label, 1 the field and 2
        // Delete, as the type call at index 1 and tap_commit at index 2 expect.
        listOf(node("android.widget.TextView", "New note", Rect(10, 20, 310, 80)), field, deleteButton)
            .forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
        // The service config cannot grant screenshots here, so capture fails as it would then.
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_NO_ACCESSIBILITY_ACCESS)
    }

    @After
    fun tearDown() {
        NativeCompanion.apiBaseUrl = savedBase
        server.shutdown()
    }

    private fun node(type: String, label: String?, bounds: Rect) = AccessibilityNodeInfo.obtain().apply {
        className = type
        packageName = "com.android.notes"
        text = label
        isVisibleToUser = true
        isEnabled = true
        setBoundsInScreen(bounds)
    }

    /**
     * Numbers the tool call ids, so every call across a test gets a distinct id.
     */
    private var calls = 0

    /** One streamed model answer: an optional note, then one tool call or none. */
    private fun answer(note: String?, tool: String? = null, args: JSONObject = JSONObject()) {
        // A null note goes out as JSON null content, as in a delta that carries only a tool call.
        val delta = JSONObject().put("content", note ?: JSONObject.NULL)
        if (tool != null) {
            delta.put("tool_calls", JSONArray().put(JSONObject().put("index", 0).put("id", "call_${++calls}")
                .put("function", JSONObject().put("name", tool).put("arguments", args.toString()))))
        }
        // One server-sent event holding the whole delta, then the [DONE] marker that ends the
        // stream.
        val body = "data: ${JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", delta)))}\n\ndata: [DONE]\n\n"
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body))
    }

    private fun complete(summary: String = "done", success: Boolean = true) =
        answer(null, "task_complete", JSONObject().put("success", success).put("summary", summary))

    private fun promise() = object : Promise {
        val result = CompletableFuture<Map<String, Any?>>()
        override fun resolve(value: Any?) { result.complete((value as WritableMap).toHashMap()) }
        // A rejection surfaces as an exception from get carrying the code.
        override fun reject(code: String, message: String?) { result.completeExceptionally(Exception("$code $message")) }
        override fun reject(code: String, throwable: Throwable?) { result.completeExceptionally(throwable ?: Exception(code)) }
        // Waits at most 30 seconds, so a run that never settles fails instead of hanging.
        fun get() = result.get(30, TimeUnit.SECONDS)
    }

    private fun run(task: String) = promise().also { companion.runAgentTask(task, it) }.get()

    private fun options(result: Map<String, Any?>) = (result["options"] as WritableArray).toArrayList()

    /**
     * Counts the requests already taken from the server, which hands each one out only once; code
     * that calls takeRequest directly must raise it too, as the cancel test does.
     */
    private var taken = 0

    /** The bodies of the requests that came since the last call. */
    private fun requestBodies() = (taken until server.requestCount).map { taken++; server.takeRequest().body.readUtf8() }

    @Test
    fun runAgentTaskTypesIntoTheFieldAndSucceeds() {
        // Index 1 is the EditText, so the typed text lands in field.
        answer("Typing the note", "type", JSONObject().put("index", 1).put("text", "hello"))
        complete("wrote hello in your note")

        val result = run("type hello in notes")

        assertEquals("success", result["status"])
        assertEquals("wrote hello in your note", result["text"])
        assertEquals("hello", field.text.toString())
        assertTrue(context.emittedEvents.any { it.first == "AgentProgress" && (it.second as WritableMap).toHashMap()["text"] == "Typing the note" })
        // The first request describes the current screen.
        assertTrue(requestBodies().first().contains("Current screen:"))
    }

    @Test
    fun askUserPausesAndReplyCarriesOn() {
        // ask_user with options pauses the run; the promise resolves needs_input with the question
        // and the options.
        answer("Which one?", "ask_user", JSONObject().put("question", "Which note should I read?").put("options", JSONArray().put("Groceries").put("Work")))
        complete("read your groceries note")

        val paused = run("what is on my screen")
        assertEquals("needs_input", paused["status"])
        assertEquals("Which note should I read?", paused["text"])
        assertEquals(listOf("Groceries", "Work"), options(paused))

        // The reply resumes the same loop, which then reads the queued task_complete.
        val resumed = promise().also { companion.replyToAgent("Groceries", it) }.get()
        assertEquals("success", resumed["status"])
        // The reply is quoted inside a JSON string in the body, hence the escaped quotes.
        assertTrue(requestBodies().last().contains("User replied: \\\"Groceries\\\""))
        // The run is over: a second reply has nothing to answer.
        assertEquals("failure", promise().also { companion.replyToAgent("again", it) }.get()["status"])
    }

    @Test
    fun cancelStopsTheRunAndMissingKeyFails() {
        // A one-second header delay keeps the run waiting on the model, so the cancel arrives
        // mid-request.
        server.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS).setBody("data: [DONE]\n\n"))
        val pending = promise().also { companion.runAgentTask("type hi in notes", it) }
        // Waits until the request has reached the server before cancelling; taken++ keeps
        // requestBodies in step.
        server.takeRequest()
        taken++
        companion.cancelAgent()
        // options is removed so that only status and text are compared.
        assertEquals(mapOf("status" to "failure", "text" to "Stopped."), pending.get() - "options")

        // A blank key fails before any request is made.
        companion.setApiKey(" ")
        assertEquals("No API key is set.", run("type hi in notes")["text"])
    }

    @Test
    fun completionGateRejectsUnverifiedFinishesThenYields() {
        // Four finishes are queued although nothing has been typed.
        repeat(4) { complete("typed it") }

        val result = run("type hello in notes")

        // Three rejections, then the model's completion is accepted instead of looping.
        assertEquals("success", result["status"])
        val bodies = requestBodies()
        assertEquals(4, bodies.size)
        // The refusal reaches the model in the next request, saying the text was not entered and
        // verified.
        assertTrue(bodies[1].contains("Cannot mark this task complete: the requested text has not been entered and verified"))
    }

    @Test
    fun commitNeedsTheUsersConfirmationBeforeTapCommit() {
        // Queued in order: tap_commit before any confirmation, ask_user, tap_commit again after
        // the reply, then a finish with success false.
        answer(null, "tap_commit", JSONObject().put("index", 2))
        answer(null, "ask_user", JSONObject().put("question", "Shall I delete this note?"))
        answer(null, "tap_commit", JSONObject().put("index", 2))
        complete("could not confirm", success = false)

        // The refused commit leaves Delete untouched, and the run pauses on the question.
        assertEquals("needs_input", run("delete the note in notes")["status"])
        assertTrue(shadowOf(deleteButton).performedActions.isEmpty())
        // After "yes, go ahead" the second tap_commit clicks Delete; the run still ends in failure
        // because the last queued finish has success false.
        assertEquals("failure", promise().also { companion.replyToAgent("yes, go ahead", it) }.get()["status"])

        val bodies = requestBodies()
        assertTrue(bodies[1].contains("The user has not explicitly confirmed this commit"))
        // bodies[3] is the request that follows the second tap_commit, and it reports the click.
        assertTrue(bodies[3].contains("Committed the confirmed delete action"))
        // Exactly one ACTION_CLICK reached Delete across the whole run.
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(deleteButton).performedActions)
    }

    @Test
    fun http400RebuildsTheHistoryOnceAndProseRepliesFail() {
        // A 400 on the first request leads to a retry whose body, read below as index 1, carries a
        // rebuilt history.
        server.enqueue(MockResponse().setResponseCode(400))
        complete()
        assertEquals("success", run("what is on my screen")["status"])
        val rebuilt = JSONObject(requestBodies()[1]).getJSONArray("messages")
        // The rebuilt history has three messages, and the third one says it was rebuilt.
        assertEquals(3, rebuilt.length())
        assertTrue(rebuilt.getJSONObject(2).getString("content").contains("was safely rebuilt"))

        // Two 400s in a row fail the run, because the history is rebuilt at most once.
        server.enqueue(MockResponse().setResponseCode(400))
        server.enqueue(MockResponse().setResponseCode(400))
        assertEquals("failure", run("what is on my screen")["status"])
        // Drains the failed run's bodies, so index 1 below refers to the next run.
        requestBodies()

        // Two prose answers with no tool call: the first is refused with a reminder, and after the
        // second the run stops with the message checked below.
        answer("All set.")
        answer("Really, all set.")
        assertEquals("The agent stopped acting before it could verify completion.", run("what is on my screen")["text"])
        assertTrue(requestBodies()[1].contains("A prose reply does not complete the phone task"))
    }
}
