package com.valvavo.agent

object SpotifyLikedSongsExtractor {
    fun firstVisibleTitles(observationText: String, imageWidth: Int, imageHeight: Int, limit: Int): List<String> = TODO()
}
