/*
 * Paints a laid-out markdown document in Compose by passing each block model to the renderer
 * composable that matches its type. PaintBlock handles layout models, and its
 * LayoutRenderBlockModel case goes to PaintRenderBlock, which switches on the wrapped render
 * model. Container renderers receive content slots that call back into PaintLayoutBlockColumn or
 * PaintRenderBlockColumn, so nested content recurses through these functions. Children are painted
 * under key(stableId), and selectableBlock attaches the current selection controller to leaf
 * blocks. PrefetchNextMarkdownBlock watches a LazyListState and asks MarkdownPlatform to prefetch
 * the block after the last visible one.
 */
package com.hrm.markdown.renderer.internal.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.hrm.markdown.renderer.LocalMarkdownDirectiveRegistry
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.block.RenderAdmonitionBlockModel
import com.hrm.markdown.renderer.block.RenderBibliographyBlockModel
import com.hrm.markdown.renderer.block.RenderBibliographyLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderBlockQuoteBlockModel
import com.hrm.markdown.renderer.block.FencedCodeBlockRenderer
import com.hrm.markdown.renderer.block.RenderColumnsLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderColumnsLayoutGroupModel
import com.hrm.markdown.renderer.block.RenderCustomContainerBlockModel
import com.hrm.markdown.renderer.block.RenderDiagramBlockWidgetModel
import com.hrm.markdown.renderer.block.RenderDirectiveFallbackBlockModel
import com.hrm.markdown.renderer.block.RenderFigureBlockModel
import com.hrm.markdown.renderer.block.RenderFigureLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderListBlockModel
import com.hrm.markdown.renderer.block.RenderListLayoutBlockModel
import com.hrm.markdown.renderer.block.MathBlockRenderer
import com.hrm.markdown.renderer.block.RenderDefinitionListBlockModel
import com.hrm.markdown.renderer.block.RenderDefinitionListLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderFootnoteDefinitionBlockModel
import com.hrm.markdown.renderer.block.RenderFootnoteLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderHtmlBlockModel
import com.hrm.markdown.renderer.block.RenderTocLayoutBlockModel
import com.hrm.markdown.renderer.block.PageBreakRenderer
import com.hrm.markdown.renderer.block.RenderTabBlockModel
import com.hrm.markdown.renderer.block.RenderTabLayoutBlockModel
import com.hrm.markdown.renderer.block.RenderTableBlockModel
import com.hrm.markdown.renderer.block.RenderTableLayoutBlockModel
import com.hrm.markdown.renderer.block.ThematicBreakRenderer
import com.hrm.markdown.renderer.internal.adapter.createDirectiveBlockRenderScope
import com.hrm.markdown.renderer.internal.core.model.AdmonitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.BibliographyDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.BlockQuoteBlockModel
import com.hrm.markdown.renderer.internal.core.model.CodeBlockModel
import com.hrm.markdown.renderer.internal.core.model.CodeBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.ColumnsLayoutBlockModel
import com.hrm.markdown.renderer.internal.core.model.CustomContainerBlockModel
import com.hrm.markdown.renderer.internal.core.model.DefinitionListBlockModel
import com.hrm.markdown.renderer.internal.core.model.DiagramBlockModel
import com.hrm.markdown.renderer.internal.core.model.DiagramBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.DirectiveBlockModel
import com.hrm.markdown.renderer.internal.core.model.FallbackContainerBlockModel
import com.hrm.markdown.renderer.internal.core.model.FallbackLeafBlockModel
import com.hrm.markdown.renderer.internal.core.model.FigureBlockModel
import com.hrm.markdown.renderer.internal.core.model.FootnoteDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.HeadingBlockModel
import com.hrm.markdown.renderer.internal.core.model.HtmlBlockModel
import com.hrm.markdown.renderer.internal.core.model.HtmlContainerBlockModel
import com.hrm.markdown.renderer.internal.core.model.HtmlParagraphBlockModel
import com.hrm.markdown.renderer.internal.core.model.InternalRenderBlockModel
import com.hrm.markdown.renderer.internal.core.model.ListBlockModel
import com.hrm.markdown.renderer.internal.core.model.MathBlockModel
import com.hrm.markdown.renderer.internal.core.model.MathBlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.PageBreakBlockModel
import com.hrm.markdown.renderer.internal.core.model.ParagraphBlockModel
import com.hrm.markdown.renderer.internal.core.model.TabBlockModel
import com.hrm.markdown.renderer.internal.core.model.TableBlockModel
import com.hrm.markdown.renderer.internal.core.model.ThematicBreakBlockModel
import com.hrm.markdown.renderer.internal.core.model.TocBlockModel
import com.hrm.markdown.renderer.internal.layout.LayoutTokens
import com.hrm.markdown.renderer.internal.layout.engine.MarkdownLayoutSource
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutBibliographyBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutColumnsBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutDefinitionListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFigureBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFootnoteBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutListBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRect
import com.hrm.markdown.renderer.internal.layout.model.LayoutRenderBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTabBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTableBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTocBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutWidgetBlockModel
import com.hrm.markdown.renderer.internal.selection.LocalMarkdownSelectionController
import com.hrm.markdown.renderer.internal.selection.selectableBlock
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Runs one coroutine for each combination of document, state and documentStartIndex; changing any
 * of them cancels the old collector and starts a new one. documentStartIndex is the lazy-list
 * index of the document's first block, so subtracting it turns lazy-list positions into document
 * block indices.
 */
@Composable
internal fun PrefetchNextMarkdownBlock(
    document: MarkdownLayoutSource,
    state: LazyListState,
    documentStartIndex: Int,
) {
    // Trigger prefetch when nearing the end of the currently
    // laid-out blocks.
    LaunchedEffect(document, state, documentStartIndex) {
        // snapshotFlow re-reads layoutInfo whenever the list scrolls or relays out, and
        // distinctUntilChanged drops repeated values, so the collector runs only when the last
        // visible document index actually changes. The value is null when no item is visible, and
        // the collector ignores it.
        snapshotFlow {
            val lastLocalVisible = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index
            lastLocalVisible?.let { it - documentStartIndex }
        }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (lastVisibleIndex == null) return@collect
                // Only prefetch when we're within 4 blocks of the end.
                if (document.blocks.isNotEmpty() && lastVisibleIndex >= document.blocks.size - 4) {
                    // Example: with 20 blocks and documentStartIndex 2, a last visible lazy index
                    // of 18 gives local index 16, which meets 20 - 4 = 16, so a prefetch is
                    // considered. The cached index is looked up with the document as its argument.
                    val lastPrefetch = MarkdownPlatform.getCachedPrefetchIndex(document)
                    // Avoid repeatedly prefetching the same index when the
                    // last visible index hasn't advanced since last prefetch.
                    if (lastPrefetch != lastVisibleIndex) {
                        // The next index is clamped to the last block. At local index 19 of 20
                        // blocks, 20 is coerced to 19, so the final block is requested again
                        // instead of an index past the end.
                        val nextIdx =
                            (lastVisibleIndex + 1).coerceAtMost(document.blocks.size - 1)
                        MarkdownPlatform.prefetchBlocks(
                            document,
                            listOf(nextIdx),
                            lastVisibleIndex = lastVisibleIndex,
                        )
                        // Stores the visible index rather than nextIdx, because the guard above
                        // compares against lastVisibleIndex. A restarted collector that sees the
                        // same last visible index as before therefore sends no new request.
                        MarkdownPlatform.setCachedPrefetchIndex(document, lastVisibleIndex)
                    }
                }
            }
    }
}

/**
 * Dispatches one laid-out block on its layout model type. List, columns, definition-list and tab
 * layouts receive content slots that paint nested blocks by recursing into PaintLayoutBlockColumn.
 * Table, figure, TOC, bibliography and widget layouts get the selectableBlock modifier directly.
 * Slot function references are wrapped in remember, so each renderer receives the same reference
 * on every recomposition.
 */
@Composable
internal fun PaintBlock(block: InternalLayoutBlockModel) {
    // Definition lists pass the same painter for both the inline and the block content slots; each
    // one paints a spaced column of layout blocks.
    when (block) {
        is LayoutRenderBlockModel -> PaintRenderBlock(block)

        is LayoutListBlockModel -> RenderListLayoutBlockModel(
            model = block,
            renderBlockContent = remember { ::listBlockContent },
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutColumnsBlockModel -> RenderColumnsLayoutGroupModel(
            block = block,
            blockContent = remember { ::columnsBlockContent },
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutTableBlockModel -> RenderTableLayoutBlockModel(
            model = block,
            modifier = Modifier.fillMaxWidth()
                .selectableBlock(block, LocalMarkdownSelectionController.current),
        )

        is LayoutDefinitionListBlockModel -> RenderDefinitionListLayoutBlockModel(
            block = block,
            renderInlineContent = remember { ::definitionListContent },
            renderBlockContent = remember { ::definitionListContent },
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutFigureBlockModel -> RenderFigureLayoutBlockModel(
            block = block,
            modifier = Modifier.fillMaxWidth()
                .selectableBlock(block, LocalMarkdownSelectionController.current),
        )

        is LayoutTocBlockModel -> RenderTocLayoutBlockModel(
            block = block,
            modifier = Modifier.fillMaxWidth()
                .selectableBlock(block, LocalMarkdownSelectionController.current),
        )

        is LayoutBibliographyBlockModel -> RenderBibliographyLayoutBlockModel(
            block = block,
            modifier = Modifier.fillMaxWidth()
                .selectableBlock(block, LocalMarkdownSelectionController.current),
        )

        is LayoutTabBlockModel -> RenderTabLayoutBlockModel(
            model = block,
            renderChildren = remember { ::tabBlockContent },
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutFootnoteBlockModel -> RenderFootnoteLayoutBlockModel(
            block = block,
            renderNestedBlockColumn = { blocks -> PaintLayoutBlockColumn(blocks) },
            renderFootnoteInline = ::footnoteInlineContent,
            modifier = Modifier.fillMaxWidth(),
        )

        is LayoutInlineBlockModel -> PaintInlineBlock(block)

        is LayoutWidgetBlockModel -> PaintWidgetBlock(
            block = block,
            modifier = Modifier.fillMaxWidth()
                .selectableBlock(block, LocalMarkdownSelectionController.current),
        )
    }
}

/**
 * Paints a LayoutRenderBlockModel by switching on the render model it wraps. Block-quote,
 * admonition, custom-container, directive and HTML or fallback container branches paint
 * block.children, the wrapper's layout children. List, definition-list, columns, tab and
 * footnote-definition renderers instead get slots that go through PaintRenderBlockColumn. Only the
 * HTML branch adds selectableBlock here.
 */
@Composable
private fun PaintRenderBlock(block: LayoutRenderBlockModel) {
    // Heading, paragraph and HTML paragraph models paint nothing in this branch, and
    // FallbackLeafBlockModel paints nothing further down.
    when (val renderBlock = block.block) {
        is HeadingBlockModel,
        is ParagraphBlockModel,
        is HtmlParagraphBlockModel,
        -> Unit

        is CodeBlockModel -> {
            // Line-number settings are forwarded unchanged here, while the widget path in
            // PaintWidgetBlock supplies defaults for the same fields when no CodeBlockModel is
            // attached.
            FencedCodeBlockRenderer(
                code = renderBlock.code,
                language = renderBlock.language,
                title = renderBlock.title,
                showLineNumbers = renderBlock.showLineNumbers,
                startLine = renderBlock.startLine,
                highlightedLines = renderBlock.highlightedLines,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is MathBlockModel -> {
            MathBlockRenderer(
                latex = renderBlock.latex,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is BlockQuoteBlockModel -> {
            // The nested content is the wrapper's layout children, painted in a spaced full-width
            // column.
            RenderBlockQuoteBlockModel(
                block = renderBlock,
                modifier = Modifier.fillMaxWidth(),
                nestedBlockContent = { PaintLayoutBlockColumn(block.children) },
            )
        }

        is ListBlockModel -> {
            RenderListBlockModel(
                model = renderBlock,
                renderBlockContent = remember { ::listRenderBlockContent },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is TableBlockModel -> {
            RenderTableBlockModel(
                model = renderBlock,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is DefinitionListBlockModel -> {
            RenderDefinitionListBlockModel(
                model = renderBlock,
                renderBlockContent = remember { ::definitionListRenderBlockContent },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is FootnoteDefinitionBlockModel -> {
            RenderFootnoteDefinitionBlockModel(
                model = renderBlock,
                modifier = Modifier.fillMaxWidth(),
                renderNestedBlockColumn = ::footnoteDefinitionBlockContent,
                renderLabelFallback = ::footnoteDefinitionBlockContent,
            )
        }

        is TocBlockModel -> {
            // An empty TOC composes nothing, not even an empty column. Entries are spaced by half
            // the theme's block spacing and drawn in the link colour with a bullet.
            if (renderBlock.entries.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing / 2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (entry in renderBlock.entries) {
                        // Adds two spaces of indent for each level below the first: level 1 gets
                        // none and level 3 gets four spaces, while levels of zero or below are
                        // clamped to no indent.
                        val indent = "  ".repeat((entry.level - 1).coerceAtLeast(0))
                        Text(
                            text = "$indent\u2022 ${entry.text}",
                            style = LocalMarkdownTheme.current.bodyStyle,
                            color = LocalMarkdownTheme.current.linkColor,
                        )
                    }
                }
            }
        }

        is PageBreakBlockModel -> {
            PageBreakRenderer(
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is AdmonitionBlockModel -> {
            RenderAdmonitionBlockModel(
                model = renderBlock,
                modifier = Modifier.fillMaxWidth(),
                content = {
                    if (renderBlock.children.isNotEmpty()) {
                        // Reached only when the admonition model's own children are non-empty; the
                        // column then paints the wrapper's layout children, and the slot emits
                        // nothing otherwise.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            PaintLayoutBlockChildren(block.children)
                        }
                    }
                },
            )
        }

        is ColumnsLayoutBlockModel -> {
            RenderColumnsLayoutBlockModel(
                model = renderBlock,
                renderBlockContent = remember { ::columnsRenderBlockContent },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is TabBlockModel -> {
            RenderTabBlockModel(
                model = renderBlock,
                renderChildren = remember { ::tabRenderBlockContent },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is BibliographyDefinitionBlockModel -> {
            RenderBibliographyBlockModel(
                model = renderBlock,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is FigureBlockModel -> {
            RenderFigureBlockModel(
                model = renderBlock,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is HtmlBlockModel -> {
            RenderHtmlBlockModel(
                model = renderBlock,
                modifier = Modifier.fillMaxWidth()
                    .selectableBlock(block, LocalMarkdownSelectionController.current),
            )
        }

        is DiagramBlockModel -> {
            RenderDiagramBlockWidgetModel(
                model = renderBlock.widget as DiagramBlockWidgetModel,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is CustomContainerBlockModel -> {
            RenderCustomContainerBlockModel(
                model = renderBlock,
                modifier = Modifier.fillMaxWidth(),
                content = {
                    if (block.children.isNotEmpty()) {
                        // Here the guard checks the wrapper's layout children directly, unlike the
                        // admonition branch.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            PaintLayoutBlockChildren(block.children)
                        }
                    }
                },
            )
        }

        is DirectiveBlockModel -> {
            // The directive registry from the composition local is queried by tag name. A
            // registered renderer gets a scope carrying the tag name, args and an optional content
            // slot. When no renderer is registered, RenderDirectiveFallbackBlockModel receives the
            // same data.
            val directiveRenderer = LocalMarkdownDirectiveRegistry.current.findBlockDirectiveRenderer(renderBlock.tagName)
            if (directiveRenderer != null) {
                directiveRenderer(
                    createDirectiveBlockRenderScope(
                        tagName = renderBlock.tagName,
                        args = renderBlock.args,
                        content = if (block.children.isNotEmpty()) {
                            { PaintLayoutBlockColumn(block.children) }
                        } else {
                            // A directive without layout children gets no content slot at all,
                            // rather than a slot that paints an empty column.
                            null
                        },
                    ),
                )
            } else {
                // The fallback's content paints the children directly, without the spacing Column
                // that the registered-renderer path wraps them in.
                RenderDirectiveFallbackBlockModel(
                    tagName = renderBlock.tagName,
                    args = renderBlock.args,
                    modifier = Modifier.fillMaxWidth(),
                    content = if (block.children.isNotEmpty()) {
                        { PaintLayoutBlockChildren(block.children) }
                    } else {
                        null
                    },
                )
            }
        }

        is ThematicBreakBlockModel -> {
            ThematicBreakRenderer(
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is HtmlContainerBlockModel -> {
            // HTML containers and fallback containers draw nothing of their own. They paint only
            // their layout children in a spaced column, and nothing when there are none.
            if (block.children.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
                    horizontalAlignment = Alignment.Start,
                ) {
                    PaintLayoutBlockChildren(block.children)
                }
            }
        }

        is FallbackContainerBlockModel -> {
            if (block.children.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
                    horizontalAlignment = Alignment.Start,
                ) {
                    PaintLayoutBlockChildren(block.children)
                }
            }
        }

        is FallbackLeafBlockModel -> Unit
    }
}

/**
 * Paints a text-bearing layout block as a selectable full-width column, followed by a divider when
 * the block asks for one. Footnote inline content is also painted here, through
 * footnoteInlineContent.
 */
@Composable
private fun PaintInlineBlock(block: LayoutInlineBlockModel) {
    val selectionController = LocalMarkdownSelectionController.current

    Column(
        modifier = Modifier.fillMaxWidth()
            .selectableBlock(block, selectionController),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PaintInlineLayoutContent(
            block = block,
            modifier = Modifier.fillMaxWidth(),
            // Text layouts are only registered while a selection is active.
            onTextLayout = if (selectionController?.hasSelection == true) {
                // The callback is remembered by stable id and controller, so recompositions during
                // a selection reuse the same function instance. With no controller or no active
                // selection, null is passed and no text layout is registered.
                remember(block.identity.stableId, selectionController) {
                    {
                            placements,
                            result,
                        ->
                        selectionController.registerTextLayout(block.identity.stableId, placements, result)
                    }
                }
            } else {
                null
            },
        )
        // The divider sits below the text, offset by the heading divider spacing token, and takes
        // its thickness and colour from the theme.
        if (block.showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(top = LayoutTokens.headingDividerSpacing),
                thickness = LocalMarkdownTheme.current.dividerThickness,
                color = LocalMarkdownTheme.current.dividerColor,
            )
        }
    }
}

/**
 * Render-model counterpart of PaintLayoutBlockColumn: a full-width column with the theme's block
 * spacing between children, used by the render-model content slots.
 */
@Composable
internal fun PaintRenderBlockColumn(blocks: List<InternalRenderBlockModel>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        PaintRenderBlockChildren(blocks)
    }
}

@Composable
internal fun PaintRenderBlockChildren(blocks: List<InternalRenderBlockModel>) {
    for (block in blocks) {
        // Keying by stable id keeps each child's remembered state attached to the same block, not
        // to its position, when blocks are inserted, removed or reordered.
        key(block.identity.stableId) {
            PaintCompiledBlock(block)
        }
    }
}

/**
 * Paints layout blocks in a spaced full-width column. The content slots passed to container
 * renderers end up here, which makes PaintBlock recursive for nested content.
 */
@Composable
internal fun PaintLayoutBlockColumn(blocks: List<InternalLayoutBlockModel>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        PaintLayoutBlockChildren(blocks)
    }
}

@Composable
internal fun PaintLayoutBlockChildren(blocks: List<InternalLayoutBlockModel>) {
    for (block in blocks) {
        key(block.identity.stableId) {
            PaintBlock(block)
        }
    }
}

/**
 * Adapts a bare render model to PaintRenderBlock by wrapping it in a LayoutRenderBlockModel with
 * the same identity and zero-size bounds and content bounds, so the compiled path can reuse every
 * branch of PaintRenderBlock.
 */
@Composable
private fun PaintCompiledBlock(block: InternalRenderBlockModel) {
    PaintRenderBlock(
        block = LayoutRenderBlockModel(
            identity = block.identity,
            bounds = LayoutRect(0f, 0f, 0f, 0f),
            contentBounds = LayoutRect(0f, 0f, 0f, 0f),
            block = block,
        ),
    )
}

/**
 * Paints a widget block as code, math or a diagram, chosen by the widget type. Code widgets take
 * their text, language and title from the widget, and their line options from block.block when
 * that is a CodeBlockModel.
 */
@Composable
private fun PaintWidgetBlock(
    block: LayoutWidgetBlockModel,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // When block.block is not a CodeBlockModel, line numbers are shown, counting starts at 1 and
    // no lines are highlighted.
    when (val widget = block.widget) {
        is CodeBlockWidgetModel -> FencedCodeBlockRenderer(
            code = widget.code,
            language = widget.language,
            title = widget.title,
            showLineNumbers = (block.block as? CodeBlockModel)?.showLineNumbers ?: true,
            startLine = (block.block as? CodeBlockModel)?.startLine ?: 1,
            highlightedLines = (block.block as? CodeBlockModel)?.highlightedLines ?: emptySet(),
            modifier = modifier,
        )

        is MathBlockWidgetModel -> {
            MathBlockRenderer(
                latex = widget.latex,
                modifier = modifier,
            )
        }

        is DiagramBlockWidgetModel -> {
            RenderDiagramBlockWidgetModel(
                model = widget,
                modifier = modifier,
            )
        }
    }
}

// Content slots of the container renderers: each paints its blocks through the painter.
@Composable
private fun listBlockContent(blocks: List<InternalLayoutBlockModel>) = PaintLayoutBlockColumn(blocks)

@Composable
private fun columnsBlockContent(blocks: List<InternalLayoutBlockModel>) = PaintLayoutBlockColumn(blocks)

@Composable
private fun definitionListContent(blocks: List<InternalLayoutBlockModel>) = PaintLayoutBlockColumn(blocks)

@Composable
private fun tabBlockContent(blocks: List<InternalLayoutBlockModel>) = PaintLayoutBlockColumn(blocks)

/**
 * Footnote inline content reuses PaintInlineBlock, so footnote text gets the same selection
 * handling and optional divider as body text.
 */
@Composable
private fun footnoteInlineContent(block: LayoutInlineBlockModel) = PaintInlineBlock(block)

/**
 * The render-model slots from here down mirror the layout slots above but paint through
 * PaintRenderBlockColumn.
 */
@Composable
private fun listRenderBlockContent(blocks: List<InternalRenderBlockModel>) = PaintRenderBlockColumn(blocks)

@Composable
private fun definitionListRenderBlockContent(blocks: List<InternalRenderBlockModel>) = PaintRenderBlockColumn(blocks)

@Composable
private fun footnoteDefinitionBlockContent(blocks: List<InternalRenderBlockModel>) = PaintRenderBlockColumn(blocks)

@Composable
private fun columnsRenderBlockContent(blocks: List<InternalRenderBlockModel>) = PaintRenderBlockColumn(blocks)

@Composable
private fun tabRenderBlockContent(blocks: List<InternalRenderBlockModel>) = PaintRenderBlockColumn(blocks)
