/*
 * Renders code-like blocks using a monospace variant of the theme's body style.
 * FencedCodeBlockRenderer draws an optional header, then one row per source line inside a
 * horizontally scrolling column, all within a rounded, tinted box. RenderHtmlBlockModel reuses the
 * same monospace style for raw HTML source.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.core.model.HtmlBlockModel

/**
 * Keeps the body style's colour and other settings but swaps in a monospace family at 14sp with a
 * 20sp line height.
 */
@Composable
private fun monospaceStyle(): TextStyle =
    LocalMarkdownTheme.current.bodyStyle.copy(fontFamily = FontFamily.Monospace, fontSize = 14.sp, lineHeight = 20.sp)

/**
 * A fenced code box: a title bar (the title, else the language), then the lines in monospace,
 * numbered from [startLine] when [showLineNumbers]; lines whose number is in [highlightedLines] are
 * tinted. Wide lines scroll horizontally.
 */
@Composable
fun FencedCodeBlockRenderer(
    code: String,
    language: String,
    title: String?,
    showLineNumbers: Boolean,
    startLine: Int,
    highlightedLines: Set<Int>,
    modifier: Modifier = Modifier,
) {
    val theme = LocalMarkdownTheme.current
    val style = monospaceStyle()
    Column(modifier = modifier.clip(RoundedCornerShape(8.dp)).background(theme.codeBlockBackground)) {
        // An empty title counts as absent: a null or empty title falls back to language, and when
        // both are empty no header row is drawn.
        val header = title?.ifEmpty { null } ?: language
        if (header.isNotEmpty()) {
            Text(
                text = header,
                modifier = Modifier.fillMaxWidth().background(theme.codeBlockTitleBackground).padding(horizontal = 12.dp, vertical = 6.dp),
                style = style.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // IntrinsicSize.Max makes the column as wide as its widest row, so each row's fillMaxWidth
        // and highlight tint reach the end of the longest line inside the scroll area.
        Column(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 12.dp).width(IntrinsicSize.Max)) {
            // lines() splits on any line break, so a trailing newline yields one extra empty,
            // numbered row.
            code.lines().forEachIndexed { index, line ->
                val number = startLine + index
                // Numbers count up from startLine, so with startLine 10 the third line is 12.
                // highlightedLines is matched against these shown numbers, not zero-based indices.
                val tint = if (number in highlightedLines) theme.linkColor.copy(alpha = 0.15f) else Color.Transparent
                Row(modifier = Modifier.fillMaxWidth().background(tint).padding(horizontal = 12.dp)) {
                    if (showLineNumbers) {
                        // A 32dp minimum width with right-aligned text lines up numbers of
                        // different lengths.
                        Text(
                            text = "$number",
                            modifier = Modifier.widthIn(min = 32.dp).padding(end = 12.dp),
                            style = style.copy(color = Color.Gray, textAlign = TextAlign.End),
                        )
                    }
                    // Turning off soft wrap keeps each line on one row, and the horizontal scroll
                    // reveals any overflow.
                    Text(text = line, style = style, softWrap = false)
                }
            }
        }
    }
}

/** An HTML block, shown as its source in monospace. */
@Composable
fun RenderHtmlBlockModel(model: HtmlBlockModel, modifier: Modifier = Modifier) {
    Text(text = model.html, modifier = modifier, style = monospaceStyle())
}
