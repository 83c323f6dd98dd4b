package com.valvavo.agent

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.accessibility.AccessibilityNodeInfo
import com.valvavo.AutomationAccessibilityService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The agent's hands: each tool's device action through the accessibility service. Called on the
 * agent's background thread, so the waits here block that thread only.
 */
class AgentDriver(private val service: AutomationAccessibilityService) {
    /**
     * accepted: the field took ACTION_SET_TEXT. verified: its text read back equals the request.
     * detail: why it was not accepted or not verified, "" otherwise.
     */
    data class EnterTextResult(val accepted: Boolean, val verified: Boolean, val method: String, val detail: String)

    /** Saved contacts whose name contains the query, as "Name: number" lines under a heading. */
    fun findContacts(query: String): String {
        val lines = try {
            service.contentResolver.query(
                Phone.CONTENT_URI,
                arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER),
                "${Phone.DISPLAY_NAME} LIKE ?",
                arrayOf("%$query%"),
                "${Phone.DISPLAY_NAME} ASC",
            )?.use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add("${cursor.getString(0)}: ${cursor.getString(1)}")
                }
            }.orEmpty()
        } catch (_: SecurityException) {
            return "Cannot read contacts: the READ_CONTACTS permission is not granted."
        }
        if (lines.isEmpty()) return "No saved contact matches \"$query\"."
        // A number synced by two accounts (phone and a messaging app) appears once.
        return "Contacts matching \"$query\":\n" + lines.distinct().joinToString("\n")
    }

    /** Starts the package's launcher activity; false when it has none (not installed). */
    fun launchApp(packageName: String): Boolean {
        val intent = service.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /** Polls for about 5 s until the package owns the active window. */
    fun awaitPackage(packageName: String): Boolean {
        repeat(AWAIT_POLLS) {
            if (service.rootInActiveWindow?.packageName?.toString() == packageName) return true
            Thread.sleep(POLL_MS)
        }
        return false
    }

    fun clickableNodeAt(x: Int, y: Int): AccessibilityNodeInfo? =
        service.rootInActiveWindow?.let { clickableAt(it, x, y) }

    /**
     * Later children are drawn on top, so they are searched first; a node is returned only when
     * none of its children under the point is clickable.
     */
    private fun clickableAt(node: AccessibilityNodeInfo, x: Int, y: Int): AccessibilityNodeInfo? {
        val bounds = Rect().also(node::getBoundsInScreen)
        if (!node.isVisibleToUser || !bounds.contains(x, y)) return null
        for (i in node.childCount - 1 downTo 0) {
            val child = node.getChild(i) ?: continue
            clickableAt(child, x, y)?.let { return it }
        }
        return node.takeIf { it.isClickable }
    }

    /** Clicks the node, or its nearest clickable ancestor when a label inside a row is targeted. */
    fun click(node: AccessibilityNodeInfo): Boolean {
        var target: AccessibilityNodeInfo? = node
        while (target != null && !target.isClickable) target = target.parent
        return target?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
    }

    fun tapAt(x: Int, y: Int): Boolean =
        dispatch(Path().apply { moveTo(x.toFloat(), y.toFloat()) }, TAP_MS)

    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int): Boolean =
        dispatch(Path().apply { moveTo(x1.toFloat(), y1.toFloat()); lineTo(x2.toFloat(), y2.toFloat()) }, SWIPE_MS)

    /**
     * Dispatches one stroke and waits for its result. The null handler delivers the callback on
     * the service's main thread, which is free while this background thread waits.
     */
    private fun dispatch(path: Path, durationMs: Long): Boolean {
        // The stroke rejects negative coordinates, e.g. a model swipe from x1=-10.
        val gesture = try {
            GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
                .build()
        } catch (_: IllegalArgumentException) {
            return false
        }
        val done = CountDownLatch(1)
        var completed = false
        val callback = object : AccessibilityService.GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription) {
                completed = true
                done.countDown()
            }

            override fun onCancelled(gestureDescription: GestureDescription) {
                done.countDown()
            }
        }
        if (!service.dispatchGesture(gesture, callback, null)) return false
        return done.await(GESTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS) && completed
    }

    /**
     * Focuses the field, sets its text, and reads it back. Only line endings and surrounding
     * whitespace are ignored when comparing, since some editors add a trailing newline.
     */
    fun enterText(node: AccessibilityNodeInfo, text: String): EnterTextResult {
        if (!node.isFocused && !node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)) {
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        }
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
            return EnterTextResult(false, false, METHOD_SET_TEXT, "The field refused the text.")
        }
        node.refresh()
        val readBack = node.text?.toString()
            ?: return EnterTextResult(true, false, METHOD_SET_TEXT, "The field's text cannot be read back.")
        val verified = normalize(readBack) == normalize(text)
        return EnterTextResult(true, verified, METHOD_SET_TEXT, if (verified) "" else "The field reads back different text.")
    }

    private fun normalize(value: String): String = value.replace("\r\n", "\n").replace('\r', '\n').trim()

    /** The keyboard's enter/search/go action; needs API 30, so older phones get false. */
    fun pressImeAction(node: AccessibilityNodeInfo): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)

    fun pressBack(): Boolean = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)

    fun pressHome(): Boolean = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)

    /** Opens the link in the app that handles it, e.g. tel:+15550100 in the dialer. */
    fun launchDeepLink(uri: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (service.packageManager.resolveActivity(intent, 0) == null) return false
        return runCatching { service.startActivity(intent) }.isSuccess
    }

    private companion object {
        const val METHOD_SET_TEXT = "set_text"
        const val AWAIT_POLLS = 25
        const val POLL_MS = 200L
        const val TAP_MS = 60L
        const val SWIPE_MS = 350L
        const val GESTURE_TIMEOUT_MS = 2_000L
    }
}
