/*
 * Renders footnote, bibliography and table-of-contents blocks, in both render-model and
 * layout-model kinds. Footnotes share FootnoteRow, which places the label beside a content box.
 * Nested blocks are drawn by lambdas the caller passes in, so this file never dispatches on block
 * types itself.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.compose.PaintRenderBlockColumn
import com.hrm.markdown.renderer.internal.core.model.BibliographyDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.FootnoteDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.InternalRenderBlockModel
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutBibliographyBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFootnoteBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTocBlockModel

/** "label." beside the footnote's blocks; a blank label shows the blocks through [renderLabelFallback]. */
@Composable
fun RenderFootnoteDefinitionBlockModel(
    model: FootnoteDefinitionBlockModel,
    modifier: Modifier = Modifier,
    renderNestedBlockColumn: @Composable (List<InternalRenderBlockModel>) -> Unit,
    renderLabelFallback: @Composable (List<InternalRenderBlockModel>) -> Unit,
) {
    // A label that is empty or all whitespace gets no label row; the children go to the fallback
    // renderer instead.
    if (model.label.isBlank()) {
        Box(modifier = modifier) { renderLabelFallback(model.children) }
    } else {
        FootnoteRow(model.label, modifier) { renderNestedBlockColumn(model.children) }
    }
}

/** "label." beside the footnote's inline lead and then its blocks. */
@Composable
fun RenderFootnoteLayoutBlockModel(
    block: LayoutFootnoteBlockModel,
    renderNestedBlockColumn: @Composable (List<InternalLayoutBlockModel>) -> Unit,
    renderFootnoteInline: @Composable (LayoutInlineBlockModel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The layout variant always draws the label row, whatever the label text.
    FootnoteRow(block.label, modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)) {
            // The inline lead comes first when present, and the nested column is called only when
            // there are children, so no empty nested column is emitted.
            block.inline?.let { renderFootnoteInline(it) }
            if (block.children.isNotEmpty()) renderNestedBlockColumn(block.children)
        }
    }
}

@Composable
private fun FootnoteRow(label: String, modifier: Modifier, content: @Composable () -> Unit) {
    val theme = LocalMarkdownTheme.current
    Row(modifier = modifier) {
        // A label of 3 shows as "3." in the link colour, followed by an 8dp gap.
        Text(text = "$label.", modifier = Modifier.padding(end = 8.dp), style = theme.bodyStyle.copy(color = theme.linkColor))
        // weight gives the content all the width left after the label, so long text wraps beside
        // the label rather than below it.
        Box(modifier = Modifier.weight(1f)) { content() }
    }
}

/** A bibliography entry: "[key] text". */
@Composable
fun RenderBibliographyBlockModel(model: BibliographyDefinitionBlockModel, modifier: Modifier = Modifier) {
    // Key and text are joined as plain text; key smith99 with text X yields "[smith99] X".
    Text(text = "[${model.key}] ${model.text}", modifier = modifier, style = LocalMarkdownTheme.current.bodyStyle)
}

@Composable
fun RenderBibliographyLayoutBlockModel(block: LayoutBibliographyBlockModel, modifier: Modifier = Modifier) =
    RenderBibliographyBlockModel(block.block, modifier)

/** The table of contents, painted with the painter's own bullets and indents. */
@Composable
fun RenderTocLayoutBlockModel(block: LayoutTocBlockModel, modifier: Modifier = Modifier) {
    // Wraps the single table-of-contents block in a list to reuse the shared column painter.
    Box(modifier = modifier) { PaintRenderBlockColumn(listOf(block.block)) }
}
