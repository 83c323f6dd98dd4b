package com.valvavo.agent

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.valvavo.AutomationAccessibilityService

class AgentObserver(private val service: AutomationAccessibilityService) {
    data class Element(val node: AccessibilityNodeInfo, val bounds: Rect)

    data class Observation(
        val text: String,
        val packageName: String?,
        val elements: Map<Int, Element>,
        val isSparse: Boolean,
        val interactiveCount: Int,
        val screenWidth: Int,
        val screenHeight: Int,
        val imageWidth: Int,
        val imageHeight: Int,
    ) {
        fun scaleX(x: Int): Int = x * screenWidth / imageWidth.coerceAtLeast(1)
        fun scaleY(y: Int): Int = y * screenHeight / imageHeight.coerceAtLeast(1)
    }

    fun observe(): Observation = TODO()
    fun screenshotBase64(): String? = TODO()
}
