package com.valvavo.agent

import android.os.SystemClock
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The web_search tool: one question to the Responses API with its web_search tool. Every outcome
 * is a line of text for the model, so a failed search is reported rather than thrown.
 */
object WebSearchClient {
    const val MODEL = "gpt-4.1"

    fun search(apiKey: String, query: String, sessionGroup: String): String {
        if (apiKey.isBlank()) return "Web search is unavailable: no API key is set."
        val body = JSONObject()
            .put("model", MODEL)
            .put("tools", JSONArray().put(JSONObject().put("type", "web_search")))
            .put("input", query)
        val started = SystemClock.uptimeMillis()
        var status = 0
        val answer = try {
            val conn = OpenAIAgentClient.post("/responses", apiKey, body)
            status = conn.responseCode
            if (status in 200..299) answerText(JSONObject(conn.inputStream.bufferedReader().use { it.readText() })) else ""
        } catch (_: IOException) {
            ""
        }
        Telemetry.capture(
            "web_search",
            JSONObject().put("status", status).put("duration_ms", SystemClock.uptimeMillis() - started),
            sessionGroup,
        )
        return when {
            answer.isNotBlank() -> answer
            status == 0 -> "Web search failed: could not reach the search service."
            status !in 200..299 -> "Web search failed (HTTP $status)."
            else -> "Web search returned no answer."
        }
    }

    /**
     * The output_text parts of the "message" items, joined. The output also lists the search
     * calls themselves, for example {"type":"web_search_call"}, which carry no text.
     */
    private fun answerText(response: JSONObject): String {
        val texts = mutableListOf<String>()
        val output = response.optJSONArray("output") ?: return ""
        for (i in 0 until output.length()) {
            val item = output.optJSONObject(i) ?: continue
            if (item.optString("type") != "message") continue
            val parts = item.optJSONArray("content") ?: continue
            for (j in 0 until parts.length()) {
                val part = parts.optJSONObject(j) ?: continue
                if (part.optString("type") == "output_text") texts += part.optString("text")
            }
        }
        return texts.joinToString("\n").trim()
    }
}
