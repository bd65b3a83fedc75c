/*
 * Simple block renderers that either draw decoration around nested content or draw a rule on their
 * own, all taking colours and sizes from LocalMarkdownTheme. The quote and the directive fallback
 * do not render nested blocks themselves; the caller passes them in as a composable lambda.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.core.model.BlockQuoteBlockModel

/** A quote: a 4dp bar on the left, the nested blocks padded beside it. */
@Composable
fun RenderBlockQuoteBlockModel(
    block: BlockQuoteBlockModel,
    modifier: Modifier = Modifier,
    nestedBlockContent: @Composable () -> Unit,
) {
    val barColor = LocalMarkdownTheme.current.dividerColor
    // drawBehind comes before padding, so the bar spans the full box height from x = 0; with the
    // 16dp start padding, the content sits 12dp to the right of the 4dp bar.
    Box(
        modifier = modifier
            .drawBehind { drawRect(barColor, size = Size(4.dp.toPx(), size.height)) }
            .padding(start = 16.dp),
    ) {
        nestedBlockContent()
    }
}

/** A dashed rule. */
@Composable
fun PageBreakRenderer(modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    // Vertical padding sits outside the height, so the canvas is exactly dividerThickness tall;
    // with the default theme, the rule occupies a 17dp slot.
    Canvas(modifier = modifier.padding(vertical = 8.dp).height(theme.dividerThickness)) {
        // The stroke width equals the canvas height. The dash lengths are in pixels, not dp: 12px
        // drawn, then an 8px gap, repeating.
        drawLine(
            color = theme.dividerColor,
            start = Offset(0f, 0f),
            end = Offset(size.width, 0f),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f)),
        )
    }
}

@Composable
fun ThematicBreakRenderer(modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    HorizontalDivider(modifier = modifier, thickness = theme.dividerThickness, color = theme.dividerColor)
}

/** A directive with no registered renderer: a bordered box headed by its tag and `key=value` args. */
@Composable
fun RenderDirectiveFallbackBlockModel(
    tagName: String,
    args: Map<String, String>,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)?,
) {
    val theme = LocalMarkdownTheme.current
    Column(
        modifier = modifier.border(1.dp, theme.tableBorderColor, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(theme.blockSpacing),
    ) {
        // The tag comes first, then each arg as key=value in the map's iteration order; tag note
        // with args {type=info, open=1} gives "note type=info open=1".
        Text(
            text = (listOf(tagName) + args.map { (key, value) -> "$key=$value" }).joinToString(" "),
            style = theme.bodyStyle.copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold),
        )
        // A null content leaves only the header line in the box.
        content?.invoke()
    }
}
