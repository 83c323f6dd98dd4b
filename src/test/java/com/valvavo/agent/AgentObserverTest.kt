/*
 * Tests how AgentObserver turns the accessibility tree of the active window into a numbered text
 * listing, and when AgentLoopGuard decides to ask the user for guidance. Each observing test
 * builds fake nodes under a full-screen FrameLayout root from package com.example. It installs
 * that root on the service through Robolectric shadows and then calls observe(). The xxhdpi
 * qualifier makes the screen 1080x2400 pixels, which the listing reports as 720x1600. Every
 * reported coordinate is therefore the centre of the node's bounds scaled by two thirds.
 */
package com.valvavo.agent

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.valvavo.AutomationAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class AgentObserverTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own service, with no
     * root window until observe() installs one.
     */
    private val service = Robolectric.setupService(AutomationAccessibilityService::class.java)

    private fun node(type: String, bounds: Rect, visible: Boolean = true, setup: AccessibilityNodeInfo.() -> Unit = {}) =
        AccessibilityNodeInfo.obtain().apply {
            className = "android.widget.$type"
            setBoundsInScreen(bounds)
            isVisibleToUser = visible
            // setup runs last, so it can override the defaults above or attach child nodes.
            setup()
        }

    private fun observe(vararg children: AccessibilityNodeInfo): AgentObserver.Observation {
        val root = node("FrameLayout", Rect(0, 0, 1080, 2400)) { packageName = "com.example" }
        children.forEach { shadowOf(root).addChild(it) }
        shadowOf(service).setRootInActiveWindow(root)
        return AgentObserver(service).observe()
    }

    @Test
    fun listsVisibleLabelledOrInteractiveNodesOnTheGrid() {
        val o = observe(
            node("LinearLayout", Rect(0, 0, 1080, 1200)) {
                // Runs of whitespace, including the newline, collapse to single spaces, so the
                // label is listed as "Inbox today". The centre (540,150) scales to (360,100).
                shadowOf(this).addChild(node("TextView", Rect(0, 0, 1080, 300)) { text = " Inbox\n today " })
                shadowOf(this).addChild(node("CheckBox", Rect(0, 900, 300, 1200)) { isCheckable = true })
            },
            node("TextView", Rect(0, 300, 1080, 600), visible = false) { text = "Hidden" },
            node("ImageButton", Rect(900, 2100, 1080, 2400)) { contentDescription = "Send"; isClickable = true },
            node("EditText", Rect(0, 2100, 900, 2400)) { hintText = "Message"; isEditable = true; isClickable = true },
        )
        // The invisible TextView and the unlabelled, non-interactive LinearLayout are left out.
        // Flags read K for checkable, C for clickable and E for editable. The labels come from
        // text, contentDescription and hintText.
        assertEquals(
            """
            Screen: 720x1600
            App: com.example
            [0] TextView "Inbox today" @(360,100)
            [1] CheckBox "" K @(100,700)
            [2] ImageButton "Send" C @(660,1500)
            [3] EditText "Message" CE @(300,1500)
            """.trimIndent(),
            o.text,
        )
        // Checks every line after the Screen and App header lines against the public element
        // pattern.
        assertTrue(o.text.lines().drop(2).all(AgentObserver.ELEMENT_LINE::matches))
        // Counts the CheckBox, ImageButton and EditText, but not the plain TextView.
        assertEquals(3, o.interactiveCount)
        assertFalse(o.isSparse)
        // Element bounds stay in real screen pixels, not in the scaled grid.
        assertEquals(Rect(900, 2100, 1080, 2400), o.elements[2]!!.bounds)
        // scaleX and scaleY map grid points back to pixels: 660 * 1.5 = 990 and 1500 * 1.5 = 2250,
        // which is the Send button's centre.
        assertEquals(990 to 2250, o.scaleX(660) to o.scaleY(1500))
    }

    @Test
    fun noWindowOrTooFewElementsIsSparse() {
        // No root was set, so there is no window to read.
        val none = AgentObserver(service).observe()
        assertEquals("Screen: 720x1600\nNo window is readable.", none.text)
        assertTrue(none.isSparse)
        assertNull(none.packageName)
        // Two tiny nodes, one labelled and one clickable with zero height, still count as a sparse
        // screen.
        val few = observe(node("TextView", Rect(0, 0, 9, 9)) { text = "Hi" }, node("View", Rect(0, 9, 9, 9)) { isClickable = true })
        assertTrue(few.isSparse)
    }

    // Robolectric's successful capture is a buffer Bitmap.wrapHardwareBuffer rejects, so only
    // the failure path runs here.
    @Test
    fun screenshotIsNullWhenCaptureFails() {
        shadowOf(service).setTakeScreenshotErrorCode(1)
        assertNull(AgentObserver(service).screenshotBase64())
    }

    @Test
    fun guardAsksOnlyAfterTwoBlindActionsOnAnUnreadableKnownApp() {
        // The defaults describe the case that asks: a coordinate tap on a sparse screen in a known
        // package, after a streak of 2.
        fun ask(tool: String = "tap_coordinates", sparse: Boolean = true, pkg: String? = "a.b", interactive: Int = 5, streak: Int = 2) =
            AgentLoopGuard.shouldAskForGuidance(tool, sparse, pkg, interactive, streak)
        assertTrue(ask())
        // A swipe counts as a blind action too. Zero interactive elements triggers asking even
        // when the screen is not flagged sparse.
        assertTrue(ask(tool = "swipe", sparse = false, interactive = 0))
        assertFalse(ask(tool = "tap"))
        assertFalse(ask(sparse = false))
        // Without a package name the guard never asks.
        assertFalse(ask(pkg = null))
        assertFalse(ask(streak = 1))
    }
}
