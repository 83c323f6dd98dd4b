/*
 * Tests AgentDriver against Robolectric shadows, each test building its own fake screen, provider
 * or gesture callbacks on the shared accessibility service. Text entry is verified by reading the
 * field back, and contacts are looked up in an in-memory SQLite table served as the contacts
 * provider. Clickable nodes are hit-tested by screen point, and a gesture's result comes from its
 * dispatch callback.
 */
package com.valvavo.agent

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.graphics.Rect
import android.net.Uri
import android.provider.ContactsContract
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE
import android.view.accessibility.AccessibilityNodeInfo.ACTION_SET_TEXT
import com.valvavo.AutomationAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AgentDriverTest {
    private val service = Robolectric.setupService(AutomationAccessibilityService::class.java)
    private val driver = AgentDriver(service)

    /** A field that accepts ACTION_SET_TEXT or not, and keeps at most maxLength characters. */
    private fun field(accepts: Boolean, maxLength: Int) = AccessibilityNodeInfo.obtain().also { node ->
        shadowOf(node).setOnPerformActionListener { action, args ->
            if (action == ACTION_SET_TEXT && accepts) {
                // Truncating here lets a field accept the action yet read back less than was sent.
                node.text = args.getCharSequence(ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.take(maxLength)
            }
            // performAction returns false only for a refused set-text; every other action
            // succeeds.
            action != ACTION_SET_TEXT || accepts
        }
    }

    @Test
    fun enterTextVerifiesOnlyWhatTheFieldReadsBack() {
        // "On my way" is 9 characters: a limit of 99 holds it all, so it is accepted and verified;
        // a limit of 5 keeps "On my", so it is accepted but not verified; a refused action gives
        // neither.
        val results = listOf(field(true, 99), field(true, 5), field(false, 99))
            .map { driver.enterText(it, "On my way") }
        assertEquals(listOf(true to true, true to false, false to false), results.map { it.accepted to it.verified })
    }

    @Test
    fun findContactsBindsTheNameAsAnArgument() {
        val db = SQLiteDatabase.create(null)
        // display_name and data1 are ContactsContract's name and phone number columns, so the
        // driver's projection resolves against this table.
        db.execSQL("CREATE TABLE p(display_name, data1)")
        // The mixed case and the apostrophe check that the lower-case query still matches and
        // reaches SQL as a bound argument.
        db.execSQL("INSERT INTO p VALUES('Dan O''Brien', '+1 555 0100'), ('Mom', '+1 555 0199')")
        // Registered under ContactsContract.AUTHORITY, so the driver's contacts queries land on
        // this table, with selection, arguments and sort order passed through unchanged.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                db.query("p", p, s, a, null, null, o)
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // The apostrophe would break SQL built by concatenation.
        assertEquals("Contacts matching \"o'brien\":\nDan O'Brien: +1 555 0100", driver.findContacts("o'brien"))
        // A name with no match yields a sentence that quotes the query, not an empty result.
        assertEquals("No saved contact matches \"Zed\".", driver.findContacts("Zed"))
        db.close()
    }

    @Test
    fun clickableNodeAtPicksTheDeepestClickableUnderThePoint() {
        // Every node spans y from 0 to 100 and x from 0 to right.
        fun node(right: Int, clickable: Boolean) = AccessibilityNodeInfo.obtain().apply {
            setBoundsInScreen(Rect(0, 0, right, 100)); isVisibleToUser = true; isClickable = clickable
        }
        val row = node(100, true)
        val button = node(50, true)
        // Tree: row (x 0–100, clickable) holds an unclickable wrapper (0–100), which holds button
        // (0–50, clickable).
        shadowOf(row).addChild(node(100, false).also { shadowOf(it).addChild(button) })
        shadowOf(service).setRootInActiveWindow(row)
        // At x=10 all three nodes contain the point, and the deepest clickable one is button. At
        // x=70 only row and the unclickable wrapper contain it, so row wins. At x=150 no node
        // contains it.
        assertEquals(listOf(button, row, null), listOf(10, 70, 150).map { driver.clickableNodeAt(it, 10) })
    }

    @Test
    fun gesturesReportTheirCallbackResult() {
        val dispatched = shadowOf(service).gesturesDispatched
        // Runs the gesture on a worker thread, since it blocks until its callback fires, then
        // completes or cancels the first dispatched gesture from the test thread.
        fun run(gesture: () -> Boolean, completes: Boolean): Boolean {
            var result: Boolean? = null
            val worker = thread { result = gesture() }
            // Polls until the driver has dispatched a gesture, so the callback is fired only once
            // it exists.
            while (dispatched.isEmpty()) Thread.sleep(5)
            dispatched.removeAt(0).run {
                if (completes) callback().onCompleted(description()) else callback().onCancelled(description())
            }
            worker.join()
            return result!!
        }
        assertEquals(true, run({ driver.tapAt(10, 20) }, completes = true))
        // A cancelled swipe reports false.
        assertEquals(false, run({ driver.swipe(10, 90, 10, 20) }, completes = false))
    }
}
