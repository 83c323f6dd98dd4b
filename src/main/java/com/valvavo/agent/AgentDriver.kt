package com.valvavo.agent

import android.view.accessibility.AccessibilityNodeInfo
import com.valvavo.AutomationAccessibilityService

class AgentDriver(private val service: AutomationAccessibilityService) {
    data class EnterTextResult(val accepted: Boolean, val verified: Boolean, val method: String, val detail: String)

    fun findContacts(query: String): String = TODO()
    fun launchApp(packageName: String): Boolean = TODO()
    fun awaitPackage(packageName: String): Boolean = TODO()
    fun clickableNodeAt(x: Int, y: Int): AccessibilityNodeInfo? = TODO()
    fun click(node: AccessibilityNodeInfo): Boolean = TODO()
    fun tapAt(x: Int, y: Int): Boolean = TODO()
    fun swipe(x1: Int, y1: Int, x2: Int, y2: Int): Boolean = TODO()
    fun enterText(node: AccessibilityNodeInfo, text: String): EnterTextResult = TODO()
    fun pressImeAction(node: AccessibilityNodeInfo): Boolean = TODO()
    fun pressBack(): Boolean = TODO()
    fun pressHome(): Boolean = TODO()
    fun launchDeepLink(uri: String): Boolean = TODO()
}
