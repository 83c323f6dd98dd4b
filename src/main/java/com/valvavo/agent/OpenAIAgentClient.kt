package com.valvavo.agent

import org.json.JSONArray
import org.json.JSONObject

class OpenAIAgentClient(private val apiKey: String) {
    sealed interface Result {
        data class Success(val message: JSONObject) : Result
        data class Error(val kind: String, val httpStatus: Int, val message: String) : Result
    }

    fun send(
        messages: JSONArray,
        tools: JSONArray,
        maxTokens: Int,
        purpose: String,
        traceId: String,
        sessionGroup: String,
        onText: (String) -> Unit,
    ): Result = TODO()
}
