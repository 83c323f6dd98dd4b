/*
 * Tests OpenAIAgentClient and WebSearchClient against a MockWebServer. The clients build their
 * URLs from NativeCompanion.apiBaseUrl, so each test points that value at the server's /v1 path
 * first and restores the real value afterwards. The tests check how a streamed chat reply is
 * assembled and what request body it sends, how failures are sorted by HTTP status, and how a web
 * search answer is read.
 */
package com.valvavo.agent

import com.valvavo.NativeCompanion
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenAIAgentClientTest {
    private val server = MockWebServer()
    private val savedBase = NativeCompanion.apiBaseUrl
    private val tools = JSONArray().put(JSONObject().put("type", "function"))

    @Before
    fun start() {
        server.start()
        // Any trailing slash is trimmed, so the path the client appends yields exactly
        // /v1/chat/completions.
        NativeCompanion.apiBaseUrl = server.url("/v1").toString().trimEnd('/')
    }

    @After
    fun stop() {
        NativeCompanion.apiBaseUrl = savedBase
        server.shutdown()
    }

    /**
     * Sends an empty message history with a token limit of 300. onText receives the accumulated
     * reply text.
     */
    private fun send(key: String = "sk-1", onText: (String) -> Unit = {}) =
        OpenAIAgentClient(key).send(JSONArray(), tools, 300, "agent_step", "t1", "g1", onText)

    @Test
    fun streamedPiecesAssembleIntoTheAssistantMessage() {
        // The tool call's arguments are split mid-string across two chunks and are joined by index
        // 0. The id and name arrive only in the first piece. Null or empty content adds nothing.
        val chunks = listOf(
            """{"role":"assistant","content":""}""",
            """{"content":"Open"}""",
            """{"content":null,"tool_calls":[{"index":0,"id":"c1","function":{"name":"tap","arguments":"{\"in"}}]}""",
            """{"content":"ing","tool_calls":[{"index":0,"function":{"arguments":"dex\":3}"}}]}""",
        )
        // Each delta becomes one SSE "data:" event ending in a blank line, and the stream ends
        // with [DONE].
        val sse = chunks.joinToString("") { "data: {\"choices\":[{\"delta\":$it}]}\n\n" } + "data: [DONE]\n\n"
        server.enqueue(MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse))
        val seen = mutableListOf<String>()

        val message = (send { seen += it } as OpenAIAgentClient.Result.Success).message

        // The callback fires only when content grows: first "Open", then "Open" + "ing". The empty
        // and null pieces trigger nothing.
        assertEquals(listOf("Open", "Opening"), seen)
        assertEquals("assistant", message.getString("role"))
        assertEquals("Opening", message.getString("content"))
        val call = message.getJSONArray("tool_calls").getJSONObject(0)
        assertEquals("c1", call.getString("id"))
        // The type is filled in as "function" even though no chunk sent it.
        assertEquals("function", call.getString("type"))
        assertEquals("tap", call.getJSONObject("function").getString("name"))
        assertEquals("{\"index\":3}", call.getJSONObject("function").getString("arguments"))
        val request = server.takeRequest()
        assertEquals("/v1/chat/completions", request.path)
        assertEquals("Bearer sk-1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals(OpenAIAgentClient.MODEL, body.getString("model"))
        assertEquals(true, body.getBoolean("stream"))
        assertEquals(300, body.getInt("max_completion_tokens"))
        assertEquals(tools.toString(), body.getJSONArray("tools").toString())
    }

    @Test
    fun failuresAreClassifiedByStatus() {
        server.enqueue(MockResponse().setResponseCode(400))
        server.enqueue(MockResponse().setResponseCode(503))
        // A 400 becomes client_http with the status and a readable message.
        assertEquals(OpenAIAgentClient.Result.Error("client_http", 400, "The model request was refused (HTTP 400)."), send())
        assertEquals("server_http", (send() as OpenAIAgentClient.Result.Error).kind)
        // A blank key fails as no_key without any request, so the server sees only the two earlier
        // calls.
        assertEquals("no_key", (send(key = " ") as OpenAIAgentClient.Result.Error).kind)
        assertEquals(2, server.requestCount)
        server.shutdown()
        // With the server shut down the connection fails, which gives kind network and status 0.
        val offline = send() as OpenAIAgentClient.Result.Error
        assertEquals("network" to 0, offline.kind to offline.httpStatus)
    }

    @Test
    fun webSearchReturnsTheAnswerTextOrAFailureLine() {
        // The web_search_call item carries no text. The answer is the output_text inside the
        // message item.
        val output = JSONArray()
            .put(JSONObject().put("type", "web_search_call"))
            .put(JSONObject().put("type", "message").put("content", JSONArray()
                .put(JSONObject().put("type", "output_text").put("text", "Open until 9 pm."))))
        server.enqueue(MockResponse().setBody(JSONObject().put("output", output).toString()))
        server.enqueue(MockResponse().setResponseCode(500))

        assertEquals("Open until 9 pm.", WebSearchClient.search("sk-1", "cafe hours", "g1"))
        val body = JSONObject(server.takeRequest().also { assertEquals("/v1/responses", it.path) }.body.readUtf8())
        assertEquals("cafe hours", body.getString("input"))
        assertEquals("web_search", body.getJSONArray("tools").getJSONObject(0).getString("type"))
        // A failed search returns a readable line with the status instead of throwing.
        assertEquals("Web search failed (HTTP 500).", WebSearchClient.search("sk-1", "cafe hours", "g1"))
    }
}
