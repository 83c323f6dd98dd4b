package com.valvavo.agent

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.util.Base64
import android.view.Display
import android.view.accessibility.AccessibilityNodeInfo
import com.valvavo.AutomationAccessibilityService
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Turns the active window into the numbered element list the model reads and acts on, on a pixel
 * grid at most [GRID_MAX_WIDTH] wide that screenshots share. Element bounds stay in device
 * pixels; model coordinates go back to them through [Observation.scaleX] and [Observation.scaleY].
 */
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

    /**
     * Lists, in pre-order, every node visible to the user that has a label or is interactive.
     * The observation is sparse when no window is readable or it has fewer than
     * [MIN_READABLE_ELEMENTS] elements, as on splash screens, games and canvases, which need a
     * screenshot instead.
     */
    fun observe(): Observation {
        val metrics = service.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        val (imageWidth, imageHeight) = gridSize(screenWidth, screenHeight)
        val header = "Screen: ${imageWidth}x$imageHeight\n"
        val root = service.rootInActiveWindow
            ?: return Observation(
                "${header}No window is readable.", null, emptyMap(), true, 0,
                screenWidth, screenHeight, imageWidth, imageHeight,
            )
        val packageName = root.packageName?.toString()
        val text = StringBuilder(header).append("App: ").append(packageName ?: "unknown")
        val elements = LinkedHashMap<Int, Element>()
        var interactiveCount = 0
        for (node in preOrder(root)) {
            if (!node.isVisibleToUser) continue
            val label = labelOf(node)
            val flags = buildString {
                if (node.isClickable) append('C')
                if (node.isEditable) append('E')
                if (node.isScrollable) append('S')
                if (node.isCheckable) append('K')
            }
            if (label.isEmpty() && flags.isEmpty()) continue
            if (flags.isNotEmpty()) interactiveCount++
            val bounds = Rect().also(node::getBoundsInScreen)
            val index = elements.size
            elements[index] = Element(node, bounds)
            val type = node.className?.toString()?.substringAfterLast('.') ?: "View"
            val x = bounds.centerX() * imageWidth / screenWidth
            val y = bounds.centerY() * imageHeight / screenHeight
            text.append('\n').append(elementLine(index, type, label, flags, x, y))
        }
        return Observation(
            text.toString(), packageName, elements, elements.size < MIN_READABLE_ELEMENTS, interactiveCount,
            screenWidth, screenHeight, imageWidth, imageHeight,
        )
    }

    /**
     * Captures the default display as a Base64 JPEG, or returns null below API 30, when the
     * capture fails, or after [SCREENSHOT_TIMEOUT_S] seconds without an answer.
     */
    fun screenshotBase64(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val latch = CountDownLatch(1)
        var result: AccessibilityService.ScreenshotResult? = null
        // The callback runs on the thread that delivers it, so waiting here cannot starve it even
        // when the caller is the main thread.
        service.takeScreenshot(
            Display.DEFAULT_DISPLAY,
            Runnable::run,
            object : AccessibilityService.TakeScreenshotCallback {
                override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
                    result = screenshot
                    latch.countDown()
                }

                override fun onFailure(errorCode: Int) {
                    latch.countDown()
                }
            },
        )
        if (!latch.await(SCREENSHOT_TIMEOUT_S, TimeUnit.SECONDS)) return null
        val screenshot = result ?: return null
        val buffer = screenshot.hardwareBuffer
        val hardware = Bitmap.wrapHardwareBuffer(buffer, screenshot.colorSpace)
        buffer.close()
        // Hardware bitmaps cannot be scaled or compressed, so a software copy is made first.
        val software = hardware?.copy(Bitmap.Config.ARGB_8888, false) ?: return null
        hardware.recycle()
        // The image is scaled by its own width, like the grid, so image and grid pixels coincide
        // even when the capture is taller than the display metrics (a navigation bar they omit).
        val (width, height) = gridSize(software.width, software.height)
        val scaled = Bitmap.createScaledBitmap(software, width, height, true)
        val jpeg = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg)
        return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
    }

    private fun preOrder(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        val nodes = ArrayList<AccessibilityNodeInfo>()
        fun visit(node: AccessibilityNodeInfo) {
            nodes += node
            for (i in 0 until node.childCount) node.getChild(i)?.let(::visit)
        }
        visit(root)
        return nodes
    }

    /** Text, else content description, else hint, on one line and at most [MAX_LABEL_CHARS]. */
    private fun labelOf(node: AccessibilityNodeInfo): String {
        val hint = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) node.hintText else null
        val label = listOf(node.text, node.contentDescription, hint).firstOrNull { !it.isNullOrBlank() }
        return label?.toString()?.replace(WHITESPACE, " ")?.trim()?.take(MAX_LABEL_CHARS).orEmpty()
    }

    companion object {
        private const val GRID_MAX_WIDTH = 720
        private const val MIN_READABLE_ELEMENTS = 3
        private const val SCREENSHOT_TIMEOUT_S = 3L
        private const val JPEG_QUALITY = 70

        // Above the 120 characters of a sent message that AgentLoop looks for on screen.
        private const val MAX_LABEL_CHARS = 200

        private val WHITESPACE = Regex("\\s+")

        /**
         * Matches one element line of the observation text, as [elementLine] writes it, capturing
         * index, type, label, flags and x, y. Example: `[4] Button "Play" C @(660,380)`.
         */
        internal val ELEMENT_LINE = Regex("""^\[(\d+)] (\S+) "(.*)"(?: ([CESK]+))? @\((\d+),(\d+)\)$""")

        private fun elementLine(index: Int, type: String, label: String, flags: String, x: Int, y: Int): String =
            "[$index] $type \"$label\"" + (if (flags.isEmpty()) "" else " $flags") + " @($x,$y)"

        /** The grid keeps the aspect ratio: 1080x2400 gives 720x1600, and 600x1000 stays as is. */
        private fun gridSize(width: Int, height: Int): Pair<Int, Int> {
            val gridWidth = minOf(width, GRID_MAX_WIDTH)
            return gridWidth to (height.toLong() * gridWidth / width).toInt()
        }
    }
}
