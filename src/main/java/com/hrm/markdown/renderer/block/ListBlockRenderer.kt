/*
 * Renders lists, side-by-side columns and definition lists, each in a render-model and a
 * layout-model flavour. Both flavours call one private generic helper (ListItems, ColumnsRow or
 * DefinitionItem) that only arranges space and markers. The caller's lambda draws each item's
 * blocks, so the arrangement is the same for both model kinds.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.core.model.ColumnsLayoutBlockModel
import com.hrm.markdown.renderer.internal.core.model.DefinitionListBlockModel
import com.hrm.markdown.renderer.internal.core.model.InternalRenderBlockModel
import com.hrm.markdown.renderer.internal.core.model.ListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutColumnsBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutDefinitionListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutListBlockModel

@Composable
fun RenderListBlockModel(
    model: ListBlockModel,
    renderBlockContent: @Composable (List<InternalRenderBlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) = ListItems(model.ordered, model.startNumber, model.items, renderBlockContent, modifier)

@Composable
fun RenderListLayoutBlockModel(
    model: LayoutListBlockModel,
    renderBlockContent: @Composable (List<InternalLayoutBlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) = ListItems(model.ordered, model.startNumber, model.items, renderBlockContent, modifier)

/** Each item's marker ("•", or its number when [ordered]) beside the item's blocks. */
@Composable
private fun <T> ListItems(
    ordered: Boolean,
    startNumber: Int,
    items: List<List<T>>,
    renderBlockContent: @Composable (List<T>) -> Unit,
    modifier: Modifier,
) {
    val theme = LocalMarkdownTheme.current
    // Items are separated by half the block spacing, which is 6dp with the default theme, tighter
    // than the gap between top-level blocks.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2)) {
        // Each entry of items is one list item's block list, drawn by a single renderBlockContent
        // call.
        items.forEachIndexed { index, item ->
            Row {
                // Only startNumber and the item's position set the number: startNumber 3 gives 3.,
                // 4., 5. The 24dp minimum width keeps content aligned for short markers, while a
                // wider marker such as 100. pushes its item further right.
                Text(
                    text = if (ordered) "${startNumber + index}." else "•",
                    modifier = Modifier.widthIn(min = 24.dp).padding(end = 8.dp),
                    style = theme.bodyStyle,
                )
                // weight(1f) gives the rest of the row's width to the item, so its text wraps
                // beside the marker.
                Box(modifier = Modifier.weight(1f)) { renderBlockContent(item) }
            }
        }
    }
}

@Composable
fun RenderColumnsLayoutBlockModel(
    model: ColumnsLayoutBlockModel,
    renderBlockContent: @Composable (List<InternalRenderBlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) = ColumnsRow(model.columns, renderBlockContent, modifier)

@Composable
fun RenderColumnsLayoutGroupModel(
    block: LayoutColumnsBlockModel,
    blockContent: @Composable (List<InternalLayoutBlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) = ColumnsRow(block.columns, blockContent, modifier)

/** Columns of equal width, side by side. */
@Composable
private fun <T> ColumnsRow(columns: List<List<T>>, content: @Composable (List<T>) -> Unit, modifier: Modifier) {
    // Every column has weight 1, so n columns share the width left after the gaps equally; for
    // example, three columns at 12dp spacing split the width minus 24dp in three.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)) {
        for (column in columns) {
            Box(modifier = Modifier.weight(1f)) { content(column) }
        }
    }
}

@Composable
fun RenderDefinitionListBlockModel(
    model: DefinitionListBlockModel,
    renderBlockContent: @Composable (List<InternalRenderBlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This Column has no arrangement spacing; the gap between items comes from the bottom padding
    // that DefinitionItem puts under its definitions.
    Column(modifier = modifier) {
        for (item in model.items) {
            DefinitionItem(
                term = { Text(text = item.term, style = LocalMarkdownTheme.current.bodyStyle) },
                definitions = { renderBlockContent(item.definitions) },
            )
        }
    }
}

@Composable
fun RenderDefinitionListLayoutBlockModel(
    block: LayoutDefinitionListBlockModel,
    renderInlineContent: @Composable (List<InternalLayoutBlockModel>) -> Unit,
    renderBlockContent: @Composable (List<InternalLayoutBlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        for (item in block.items) {
            // The term is a single layout block, wrapped in a list to fit the block-list
            // renderer's signature.
            DefinitionItem(
                term = { renderInlineContent(listOf(item.term)) },
                definitions = { renderBlockContent(item.definitions) },
            )
        }
    }
}

/** The term in bold, its definitions indented below. */
@Composable
private fun DefinitionItem(term: @Composable () -> Unit, definitions: @Composable () -> Unit) {
    // Emits two sibling composables, the term and then its definitions, directly into the caller's
    // Column rather than wrapping them in a layout of its own.
    val theme = LocalMarkdownTheme.current
    // Only the term sees the bold body style, so any term renderer that reads LocalMarkdownTheme's
    // bodyStyle comes out bold. The definitions sit outside this provider and keep the caller's
    // theme.
    CompositionLocalProvider(
        LocalMarkdownTheme provides theme.copy(bodyStyle = theme.bodyStyle.copy(fontWeight = FontWeight.Bold)),
        content = term,
    )
    // Definitions are indented 24dp from the term with half the block spacing below, which is the
    // only gap between consecutive items.
    Box(modifier = Modifier.padding(start = 24.dp, bottom = theme.blockSpacing / 2)) { definitions() }
}
