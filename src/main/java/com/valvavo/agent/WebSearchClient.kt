package com.valvavo.agent

object WebSearchClient {
    fun search(apiKey: String, query: String, sessionGroup: String): String = TODO()
}
