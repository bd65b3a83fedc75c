/*
 * Renders Markdown custom containers and admonitions as rounded, tinted boxes with a colored left
 * bar, an optional icon-and-title row, and the block's content below it. There are three entry
 * points: the AST node, the container block model and the admonition block model. All of them
 * delegate to one private builder. That builder looks up the style for the type in the theme and
 * draws the box, and each caller decides what gap, if any, separates the title row from its
 * content.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hrm.markdown.parser.ast.CustomContainer
import com.hrm.markdown.renderer.AdmonitionStyle
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.MarkdownBlockChildren
import com.hrm.markdown.renderer.internal.core.model.AdmonitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.CustomContainerBlockModel
import com.hrm.markdown.renderer.internal.layout.LayoutTokens

/**
 * Composable renderer for [CustomContainer] nodes (`::: type` blocks).
 *
 * Renders as an admonition-style box with:
 * - A colored left border bar (4dp)
 * - A tinted background ([AdmonitionStyle.backgroundColor])
 * - A title row with an icon and title text
 * - The remaining block children rendered below the title.
 *
 * Colors and icons are resolved per-type via [MarkdownTheme.admonitionStyles].
 * If the type is not registered in the map, a neutral fallback style is used.
 */
@Composable
fun CustomContainerRenderer(
    node: CustomContainer,
    modifier: Modifier = Modifier,
) {
    // The gap condition matches when the builder draws a title row, because the displayed title is
    // empty only when both title and type are empty. For example, type "" and title "" give 0.dp.
    RenderCustomContainerContainer(
        type = node.type,
        title = node.title,
        modifier = modifier
    ) {
        if (node.children.isNotEmpty()) {
            // No top spacing when there is no title row.
            val spacing = if (node.title.isNotEmpty() || node.type.isNotEmpty())
                LayoutTokens.containerContentSpacing else 0.dp
            MarkdownBlockChildren(parent = node, modifier = Modifier.padding(top = spacing))
        }
    }
}

/**
 * The caller supplies the content, which already holds the children. The content is wrapped in a
 * top-padded Column only when the model has children and a title row will be shown; otherwise it
 * is emitted directly.
 */
@Composable
internal fun RenderCustomContainerBlockModel(
    model: CustomContainerBlockModel,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    RenderCustomContainerContainer(
        type = model.type,
        title = model.title,
        modifier = modifier
    ) {
        if (model.children.isNotEmpty() && (model.title.isNotEmpty() || model.type.isNotEmpty())) {
            Column(modifier = Modifier.padding(top = LayoutTokens.containerContentSpacing)) { content() }
        } else {
            content()
        }
    }
}

/** An admonition, drawn in the custom container's box with its type and title. */
@Composable
internal fun RenderAdmonitionBlockModel(
    model: AdmonitionBlockModel,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Top spacing is added here every time, without checking children, title or type.
    RenderCustomContainerContainer(type = model.type, title = model.title, modifier = modifier) {
        Column(modifier = Modifier.padding(top = LayoutTokens.containerContentSpacing)) { content() }
    }
}

/**
 * Shared box builder behind all three renderers.
 */
@Composable
private fun RenderCustomContainerContainer(
    type: String,
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val theme = LocalMarkdownTheme.current
    // The type is uppercased before lookup, so "note" and "Note" both find the key "NOTE". A key
    // containing lowercase letters is never matched.
    val containerStyle = theme.admonitionStyles[type.uppercase()]
    val containerBorderColor = containerStyle?.borderColor ?: Color(0xFF8B949E)
    val containerBackgroundColor = containerStyle?.backgroundColor ?: Color(0xFFF6F8FA)
    val iconText = containerStyle?.iconText ?: "📦"
    val titleColor = containerStyle?.titleColor ?: Color(0xFF1F2328)

    // Cache the border draw lambda per border color.
    val drawBar: DrawScope.() -> Unit = remember(containerBorderColor) {
        {
            // The stroke is centered on x = 0. Because drawBehind comes after clip, the half lying
            // at negative x is cut off, so about 2dp of the 4dp bar is visible.
            drawLine(
                color = containerBorderColor,
                start = Offset(0f, 0f),
                end = Offset(0f, size.height),
                strokeWidth = 4.dp.toPx(),
            )
        }
    }

    // The clip comes before the background and the bar so both get rounded corners. The padding
    // comes last, so only the content is inset and the bar stays at the box edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(containerBackgroundColor)
            .drawBehind(drawBar)
            .padding(
                start = LayoutTokens.containerStartPadding,
                end = LayoutTokens.containerEndPadding,
                top = LayoutTokens.containerVerticalPadding,
                bottom = LayoutTokens.containerVerticalPadding,
            ),
    ) {
        // If the title is empty, the type is used with its first letter capitalized, so "warning"
        // becomes "Warning". If both are empty, no title row is drawn.
        val displayTitle = title.ifEmpty {
            type.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
        if (displayTitle.isNotEmpty()) {
            Row(verticalAlignment = Alignment.Top) {
                Text(text = iconText, modifier = Modifier.padding(end = 8.dp))
                Text(
                    text = displayTitle,
                    style = theme.bodyStyle.copy(
                        color = titleColor,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }

        // The content shares the padded column with the title row and comes after it.
        content()
    }
}
