/*
 * Gathers the styling values every block renderer reads into one data class of vals, exposed
 * through a static composition local. Renderers read LocalMarkdownTheme.current. A caller
 * overrides values by providing a modified copy, as the definition list does to make a term bold.
 * blockSpacing is the gap between sibling blocks, and lists and figures use half of it.
 */
package com.hrm.markdown.renderer

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Colours and icon of one admonition or custom-container type. */
data class AdmonitionStyle(
    val borderColor: Color,
    val backgroundColor: Color,
    val iconText: String,
    val titleColor: Color,
)

/** Styles shared by every block renderer. [admonitionStyles] keys are upper-case types. */
data class MarkdownTheme(
    val admonitionStyles: Map<String, AdmonitionStyle> = mapOf(
        "NOTE" to AdmonitionStyle(Color(0xFF0969DA), Color(0xFFDDF4FF), "ℹ", Color(0xFF0969DA)),
        "TIP" to AdmonitionStyle(Color(0xFF1A7F37), Color(0xFFDAFBE1), "✓", Color(0xFF1A7F37)),
        "IMPORTANT" to AdmonitionStyle(Color(0xFF8250DF), Color(0xFFFBEFFF), "‼", Color(0xFF8250DF)),
        "WARNING" to AdmonitionStyle(Color(0xFF9A6700), Color(0xFFFFF8C5), "⚠", Color(0xFF9A6700)),
        "CAUTION" to AdmonitionStyle(Color(0xFFCF222E), Color(0xFFFFEBE9), "✖", Color(0xFFCF222E)),
    ),
    val bodyStyle: TextStyle = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, color = Color(0xFF1F2328)),
    val linkColor: Color = Color(0xFF0969DA),
    val codeBlockBackground: Color = Color(0xFFF6F8FA),
    val codeBlockTitleBackground: Color = Color(0xFFEAEEF2),
    val tableBorderColor: Color = Color(0xFFD0D7DE),
    val tableHeaderBackground: Color = Color(0xFFEAEEF2),
    val tableCellPadding: Dp = 8.dp,
    val blockSpacing: Dp = 12.dp,
    val dividerThickness: Dp = 1.dp,
    val dividerColor: Color = Color(0xFFD8DEE4),
)

/**
 * A static local: providing a new theme recomposes everything beneath the provider rather than
 * tracking individual readers, which suits values that change rarely.
 */
val LocalMarkdownTheme = staticCompositionLocalOf { MarkdownTheme() }
