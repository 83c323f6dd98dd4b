package com.valvavo.agent

/**
 * Reads the song titles of Spotify's Liked Songs screen from the observation text, where each
 * row shows a title with its artist just below.
 */
object SpotifyLikedSongsExtractor {
    private const val ANCHOR = "Add to this playlist"

    private class Line(val type: String, val label: String, val x: Int, val y: Int)

    /**
     * Titles of the rows below the [ANCHOR] element in on-screen order, at most [limit]; empty
     * when the anchor is not on screen.
     *
     * Only labelled elements count that lie below the anchor, left of the right fifth of the
     * screen (row menus, download marks) and above the bottom fifth (now-playing bar, navigation),
     * and are no button, image or second copy of the anchor. Sorted by y, an element more than
     * imageWidth / 10 below the current row's first one starts a new row, and each row's first
     * element is its title. On a 720x1600 grid (gap 72):
     *
     *     [8] Button "Add to this playlist" C @(200,470)           anchor
     *     [10] TextView "Blinding Lights" @(260,560)               row 1, title
     *     [11] TextView "The Weeknd" @(260,600)                    40 below: row 1, artist
     *     [12] ImageButton "More options for Blinding Lights" C @(670,580)   skipped
     *     [14] TextView "Levitating" @(260,690)                    130 below: row 2, title
     *     [20] TextView "Espresso" @(300,1440)                     bottom fifth: skipped
     */
    fun firstVisibleTitles(observationText: String, imageWidth: Int, imageHeight: Int, limit: Int): List<String> {
        val lines = observationText.lineSequence().mapNotNull { text ->
            AgentObserver.ELEMENT_LINE.matchEntire(text)?.destructured?.let { (_, type, label, _, x, y) ->
                Line(type, label, x.toInt(), y.toInt())
            }
        }.toList()
        val anchorY = lines.firstOrNull { it.label.equals(ANCHOR, ignoreCase = true) }?.y ?: return emptyList()
        val candidates = lines.filter {
            it.y > anchorY && it.y < imageHeight * 4 / 5 && it.x < imageWidth * 4 / 5 &&
                it.label.isNotEmpty() && !it.label.equals(ANCHOR, ignoreCase = true) &&
                "Button" !in it.type && "Image" !in it.type
        }.sortedBy { it.y }
        val titles = ArrayList<String>()
        var rowTop: Int? = null
        for (line in candidates) {
            if (rowTop != null && line.y - rowTop <= imageWidth / 10) continue
            rowTop = line.y
            titles += line.label
        }
        return titles.take(limit)
    }
}
