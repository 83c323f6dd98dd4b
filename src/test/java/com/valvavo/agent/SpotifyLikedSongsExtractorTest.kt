/*
 * Tests SpotifyLikedSongsExtractor.firstVisibleTitles on an observation listing of Spotify's Liked
 * Songs screen, in the text format AgentObserver produces. The extractor is given the grid size
 * and a limit, and returns song titles in listing order.
 */
package com.valvavo.agent

import org.junit.Assert.assertEquals
import org.junit.Test

class SpotifyLikedSongsExtractorTest {
    /**
     * The header, counts and play controls sit above the "Add to this playlist" lines at y≈500.
     * Below them each row shows a title followed by its artist. One row also carries a combined
     * "title, artist" ViewGroup, another has an album ImageView, and a Home button sits at the
     * bottom.
     */
    private val screen = """
        Screen: 720x1600
        App: com.spotify.music
        [0] ImageButton "Back" C @(40,110)
        [1] TextView "Liked Songs" @(200,260)
        [2] TextView "248 songs" @(120,310)
        [3] ImageButton "Download" C @(60,400)
        [4] ImageButton "Shuffle" C @(560,400)
        [5] ImageButton "Play" C @(660,400)
        [6] RecyclerView "" S @(360,1000)
        [7] Button "Add to this playlist" C @(200,500)
        [8] TextView "Add to this playlist" @(230,505)
        [9] ViewGroup "" C @(360,600)
        [10] TextView "Blinding Lights" @(250,580)
        [11] TextView "The Weeknd" @(230,620)
        [12] ImageButton "More options for Blinding Lights" C @(670,600)
        [13] ViewGroup "Levitating, Dua Lipa" C @(360,730)
        [14] TextView "Levitating" @(200,710)
        [15] TextView "Dua Lipa" @(180,750)
        [16] View "More options for Levitating" C @(670,700)
        [17] ImageView "Harry's House" @(60,830)
        [18] TextView "As It Was" @(220,840)
        [19] TextView "Harry Styles" @(240,880)
        [20] TextView "Flowers" @(190,1250)
        [21] TextView "Miley Cyrus" @(220,1290)
        [22] TextView "Espresso" @(260,1420)
        [23] TextView "Sabrina Carpenter" @(260,1450)
        [24] Button "Home" C @(120,1550)
        """.trimIndent()

    @Test
    fun readsRowTitlesBelowTheAnchorOnly() {
        // A limit of 3 takes the first three titles in order, skipping the artists, the combined
        // row label, the album image and the "More options" buttons.
        assertEquals(
            listOf("Blinding Lights", "Levitating", "As It Was"),
            SpotifyLikedSongsExtractor.firstVisibleTitles(screen, 720, 1600, 3),
        )
        // Even with room for ten titles only four come back: Espresso at y 1420 is not returned.
        assertEquals(
            listOf("Blinding Lights", "Levitating", "As It Was", "Flowers"),
            SpotifyLikedSongsExtractor.firstVisibleTitles(screen, 720, 1600, 10),
        )
        // Without the "Add to this playlist" lines no anchor is found, and no titles are read at
        // all.
        val noAnchor = screen.lines().filterNot { "Add to this" in it }.joinToString("\n")
        assertEquals(emptyList<String>(), SpotifyLikedSongsExtractor.firstVisibleTitles(noAnchor, 720, 1600, 3))
    }
}
