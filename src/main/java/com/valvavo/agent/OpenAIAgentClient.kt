package com.valvavo.agent

import android.os.SystemClock
import com.valvavo.NativeCompanion
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * One planner step against the chat completions endpoint at [NativeCompanion.apiBaseUrl]. The
 * answer is streamed so the planner's note reaches the user while the model is still writing.
 */
class OpenAIAgentClient(
    private val apiKey: String,
    private val model: String = MODEL,
) {
    sealed interface Result {
        /** The assistant message as it goes into the history: role, content, tool_calls. */
        data class Success(val message: JSONObject) : Result

        /**
         * kind is "client_http" (4xx), "server_http" (other HTTP failures), "network" (no answer,
         * httpStatus 0) or "no_key" (nothing was sent).
         */
        data class Error(val kind: String, val httpStatus: Int, val message: String) : Result
    }

    /**
     * Sends the history and returns the whole assistant message. onText gets the text so far
     * each time a piece of it arrives, for example "Open" and then "Opening Maps".
     */
    fun send(
        messages: JSONArray,
        tools: JSONArray,
        maxTokens: Int,
        purpose: String,
        traceId: String,
        sessionGroup: String,
        onText: (String) -> Unit,
    ): Result {
        if (apiKey.isBlank()) return Result.Error("no_key", 0, "No API key is set.")
        val body = JSONObject()
            .put("model", model)
            .put("messages", messages)
            .put("tools", tools)
            .put("max_completion_tokens", maxTokens)
            .put("stream", true)
        val started = SystemClock.uptimeMillis()
        var status = 0
        val result = try {
            val conn = post("/chat/completions", apiKey, body)
            status = conn.responseCode
            when (status) {
                in 200..299 -> Result.Success(readStream(conn, onText))
                in 400..499 -> Result.Error("client_http", status, "The model request was refused (HTTP $status).")
                else -> Result.Error("server_http", status, "The model service failed (HTTP $status).")
            }
        } catch (_: IOException) {
            Result.Error("network", 0, "Could not reach the model service. Check the connection.")
        }
        // Only sizes and outcomes are reported, never message text.
        Telemetry.capture(
            "model_request",
            JSONObject()
                .put("purpose", purpose)
                .put("trace", traceId)
                .put("status", status)
                .put("duration_ms", SystemClock.uptimeMillis() - started),
            sessionGroup,
        )
        return result
    }

    /**
     * Reads "data: {...}" lines up to "data: [DONE]". Tool calls arrive in pieces keyed by index:
     * the first piece carries id and name, the later ones more of the arguments string.
     */
    private fun readStream(conn: HttpURLConnection, onText: (String) -> Unit): JSONObject {
        val text = StringBuilder()
        val calls = sortedMapOf<Int, JSONObject>()
        conn.inputStream.bufferedReader().use { reader ->
            for (line in reader.lineSequence()) {
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                val delta = JSONObject(data).optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta") ?: continue
                // isNull also covers a JSON null content, which optString would read as "null".
                if (!delta.isNull("content") && delta.getString("content").isNotEmpty()) {
                    text.append(delta.getString("content"))
                    onText(text.toString())
                }
                val pieces = delta.optJSONArray("tool_calls") ?: continue
                for (i in 0 until pieces.length()) {
                    val piece = pieces.getJSONObject(i)
                    val call = calls.getOrPut(piece.optInt("index")) {
                        JSONObject()
                            .put("id", "")
                            .put("type", "function")
                            .put("function", JSONObject().put("name", "").put("arguments", ""))
                    }
                    if (!piece.isNull("id")) call.put("id", piece.getString("id"))
                    val fn = piece.optJSONObject("function") ?: continue
                    val merged = call.getJSONObject("function")
                    if (!fn.isNull("name")) merged.put("name", fn.getString("name"))
                    if (!fn.isNull("arguments")) merged.put("arguments", merged.getString("arguments") + fn.getString("arguments"))
                }
            }
        }
        // AgentLoop reads a missing note as JSON null content.
        val message = JSONObject()
            .put("role", "assistant")
            .put("content", if (text.isEmpty()) JSONObject.NULL else text.toString())
        if (calls.isNotEmpty()) message.put("tool_calls", JSONArray(calls.values))
        return message
    }

    companion object {
        const val MODEL = "gpt-4.1"

        /** Opens a JSON POST to [path] under the API base URL and sends [body]; the caller reads the answer. */
        internal fun post(path: String, apiKey: String, body: JSONObject): HttpURLConnection {
            val conn = URL(NativeCompanion.apiBaseUrl + path).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            // Long enough for a whole streamed answer or a search.
            conn.readTimeout = 60_000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $apiKey")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            return conn
        }
    }
}
