/*
 * The app's line icons as ImageVectors on a 15×15 grid: outlined strokes, plus filled shapes for
 * the lightning bolt and the filled star. Icon tints them, so the drawing colour is only a mask.
 * check and Check name the same vector (Check under another JVM name, since both would be getCheck).
 */
package com.bratevel.app.ui

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Every icon is built once, when the object is first used, by passing its path-data string to
 * icon. icon parses that string with addPathNodes into an ImageVector with one path. The filled
 * flag is the only switch, and it picks either a black fill or a black round-capped stroke, never
 * both. The vectors are plain vals, so every caller gets the same instances.
 */
object RumiIcons {
    /**
     * The path ends with z, which closes the bolt into a shape the fill can cover. With filled =
     * true it gets no stroke at all.
     */
    val lightningBolt = icon("lightningBolt", "M8.5 1L3 8.5h4L6 14l6-7.5H8.5z", filled = true)
    val gear = icon("gear", "M7.5 5.5a2 2 0 1 0 0 4a2 2 0 1 0 0-4zM7.5 1.5v2M7.5 11.5v2M1.5 7.5h2M11.5 7.5h2M3.3 3.3l1.4 1.4M10.3 10.3l1.4 1.4M3.3 11.7l1.4-1.4M10.3 4.7l1.4-1.4")
    val questionMarkCircled = icon("questionMarkCircled", "M7.5 1.5a6 6 0 1 0 0 12a6 6 0 1 0 0-12zM5.8 6a1.7 1.7 0 1 1 2.4 1.5c-.5.3-.7.6-.7 1.2v.4M7.5 10.6v.4")
    val plus = icon("plus", "M7.5 2.5v10M2.5 7.5h10")
    val cross2 = icon("cross2", "M3.5 3.5l8 8M11.5 3.5l-8 8")
    val reload = icon("reload", "M12.5 7.5a5 5 0 1 1-1.5-3.6M11.2 1.5v2.6H8.6")
    val check = icon("check", "M3 7.8l3 3l6-6.6")
    @get:JvmName("getCheckMark") val Check = check
    val star = icon("star", STAR)
    val starFilled = icon("starFilled", STAR, filled = true)
    val Globe = icon("Globe", "M7.5 1.5a6 6 0 1 0 0 12a6 6 0 1 0 0-12zM1.5 7.5h12M7.5 1.5c-2.2 2.2-2.2 9.8 0 12c2.2-2.2 2.2-9.8 0-12z")
    val ChevronRight = icon("ChevronRight", "M6 3.5l4 4l-4 4")
    val link2 = icon("link2", "M6.2 8.8l2.6-2.6M5.3 6.2L4 7.5a2.4 2.4 0 0 0 3.5 3.5l1.3-1.3M9.7 8.8L11 7.5A2.4 2.4 0 0 0 7.5 4L6.2 5.3")
    val camera = icon("camera", "M2 4.5h2.5l1-1.5h4l1 1.5H13v7.5H2zM7.5 6a2.2 2.2 0 1 0 0 4.4a2.2 2.2 0 1 0 0-4.4z")
    val mobile = icon("mobile", "M4.5 1.5h6v12h-6zM7 11.5h1")
    val share = icon("share", "M7.5 1.5v8M4.8 4.2l2.7-2.7l2.7 2.7M3 8v5h9V8")
    val lockClosed = icon("lockClosed", "M3.5 7h8v6h-8zM5 7V5a2.5 2.5 0 0 1 5 0v2")
    val exit = icon("exit", "M6 2.5H2.5v10H6M9.5 4.5l3 3l-3 3M12.5 7.5H6")
    val dashboard = icon("dashboard", "M2.5 2.5h4v4h-4zM8.5 2.5h4v4h-4zM2.5 8.5h4v4h-4zM8.5 8.5h4v4h-4z")
    val shuffle = icon("shuffle", "M2 4.5h2.5l6 6H13M2 10.5h2.5l1.8-1.8M8.7 6.3l1.8-1.8H13M11.5 3l1.5 1.5L11.5 6M11.5 9l1.5 1.5L11.5 12")

    /**
     * star and starFilled both draw this closed outline and differ only in the filled flag passed
     * to icon.
     */
    private const val STAR = "M7.5 1.5l1.8 3.9l4.2.5l-3.1 2.9l.8 4.2l-3.7-2.1l-3.7 2.1l.8-4.2l-3.1-2.9l4.2-.5z"

    /**
     * The 15 dp size matches the 15-unit viewport, so one path unit is one dp. A 1.2-unit stroke
     * therefore draws 1.2 dp wide at the default size and scales with the icon when Ico resizes
     * it.
     */
    private fun icon(name: String, path: String, filled: Boolean = false): ImageVector =
        ImageVector.Builder(name, 15.dp, 15.dp, 15f, 15f).addPath(
            addPathNodes(path),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = if (filled) null else SolidColor(Color.Black),
            strokeLineWidth = 1.2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
