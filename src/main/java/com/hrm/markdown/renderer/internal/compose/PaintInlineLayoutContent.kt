/*
 * Shows an inline layout block as a Text and, when a callback is given, reports where each
 * laid-out line sits. The style is the theme's body style, made bold and scaled up for heading
 * levels 1 to 6. Text stores each new layout in remembered state. A LaunchedEffect keyed on that
 * layout and the callback turns line metrics into LayoutRect boxes, then calls back with them.
 */
package com.hrm.markdown.renderer.internal.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRect

/**
 * Paints an inline block's text; headings are bold and larger by level. [onTextLayout] receives the
 * line boxes and the layout whenever either changes.
 */
@Composable
internal fun PaintInlineLayoutContent(
    block: LayoutInlineBlockModel,
    modifier: Modifier = Modifier,
    onTextLayout: ((List<LayoutRect>, TextLayoutResult) -> Unit)? = null,
) {
    val body = LocalMarkdownTheme.current.bodyStyle
    val style = if (block.headingLevel in 1..6) {
        // Level 1 scales by 1.75 and level 2 by 1.6, down to 1.0 at level 6, so a level-6 heading
        // is body-sized but bold.
        val scale = 1.9f - 0.15f * block.headingLevel
        body.copy(fontWeight = FontWeight.Bold, fontSize = body.fontSize * scale, lineHeight = body.lineHeight * scale)
    } else {
        body
    }
    // Starts as null, so nothing is reported before the first layout pass.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(text = block.inline, modifier = modifier, style = style, onTextLayout = { layout = it })
    // The layout state is read only while a callback wants it, so that without one a new layout
    // does not recompose the block.
    val result = if (onTextLayout != null) layout else null
    if (onTextLayout != null && result != null) {
        // Keying on the result reruns the conversion after every relayout, and keying on the
        // callback reruns it when a new lambda arrives.
        LaunchedEffect(result, onTextLayout) {
            val lines = (0 until result.lineCount).map { line ->
                val left = result.getLineLeft(line)
                val top = result.getLineTop(line)
                // Boxes are relative to the text's own origin. Width is right minus left and
                // height is bottom minus top.
                LayoutRect(left, top, result.getLineRight(line) - left, result.getLineBottom(line) - top)
            }
            onTextLayout(lines, result)
        }
    }
}
