/*
 * Entry point of the Compose renderer. Markdown paints a laid-out document's blocks in a plain or
 * lazy column, and MarkdownBlockChildren draws a syntax-tree container by sending each child to
 * its block renderer. Markdown creates a navigation controller and a selection controller and
 * provides the selection controller and a link handler to every painted block through composition
 * locals. Inline links and long-press selection therefore reach the blocks without extra
 * parameters. Directive renderers are looked up by tag in the registry supplied through
 * LocalMarkdownDirectiveRegistry.
 */
package com.hrm.markdown.renderer

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import com.hrm.markdown.parser.ast.ContainerNode
import com.hrm.markdown.parser.ast.CustomContainer
import com.hrm.markdown.parser.ast.Paragraph
import com.hrm.markdown.parser.ast.TabBlock
import com.hrm.markdown.parser.ast.Table
import com.hrm.markdown.renderer.block.CustomContainerRenderer
import com.hrm.markdown.renderer.block.TabBlockRenderer
import com.hrm.markdown.renderer.block.TableRenderer
import com.hrm.markdown.renderer.inline.InlineLayoutBlockText
import com.hrm.markdown.renderer.inline.rememberInlineModel
import com.hrm.markdown.renderer.internal.compose.PaintBlock
import com.hrm.markdown.renderer.internal.compose.PrefetchNextMarkdownBlock
import com.hrm.markdown.renderer.internal.layout.engine.MarkdownLayoutSource
import com.hrm.markdown.renderer.internal.selection.LocalMarkdownSelectionController
import com.hrm.markdown.renderer.internal.selection.MarkdownSelectionController

/**
 * COLUMN composes every block at once inside a vertically scrolling Column. LAZY_COLUMN composes
 * only the blocks near the viewport. PAGED_COLUMN is also lazy but snaps each fling to an item
 * edge.
 */
enum class MarkdownRenderMode { COLUMN, LAZY_COLUMN, PAGED_COLUMN }

object MarkdownPatternRegistry {
    /** A link to an anchor in this document; group 1 is the anchor after `#`. */
    val AnchorUrl = Regex("^#(\\S+)$")
}

/** Streaming parse progress of a document of type [T]. */
class StreamingDocumentState<T>

/** What a registered directive renderer receives. */
class DirectiveBlockRenderScope internal constructor(
    val tagName: String,
    val args: Map<String, String>,
    val content: (@Composable () -> Unit)?,
)

/** Renderers of block directives, by tag name. */
class MarkdownDirectiveRegistry(
    private val blockRenderers: Map<String, @Composable (DirectiveBlockRenderScope) -> Unit> = emptyMap(),
) {
    /**
     * Exact, case-sensitive lookup by tag name; null means no renderer is registered for that tag.
     */
    fun findBlockDirectiveRenderer(tagName: String): (@Composable (DirectiveBlockRenderScope) -> Unit)? = blockRenderers[tagName]
}

/**
 * Defaults to an empty registry, so every lookup returns null until a caller provides one through
 * CompositionLocalProvider.
 */
val LocalMarkdownDirectiveRegistry = staticCompositionLocalOf { MarkdownDirectiveRegistry() }

/** Renders the block children of a syntax-tree node in a column spaced by the theme's block spacing. */
@Composable
fun MarkdownBlockChildren(parent: ContainerNode, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(theme.blockSpacing)) {
        for (child in parent.children) {
            // Only these four node classes draw; any other child, such as a bare Text directly
            // under the parent, matches no branch and adds nothing.
            when (child) {
                is Table -> TableRenderer(child)
                is TabBlock -> TabBlockRenderer(child)
                is CustomContainer -> CustomContainerRenderer(child)
                is Paragraph -> InlineLayoutBlockText(model = child.rememberInlineModel(), style = theme.bodyStyle)
            }
        }
    }
}

/**
 * Paints a laid-out Markdown document. Links open through [onLinkClick] when given; otherwise a
 * `#anchor` link scrolls the document. A long press selects a block and Ctrl+C copies the selection.
 */
@Composable
fun Markdown(
    document: MarkdownLayoutSource,
    modifier: Modifier = Modifier,
    renderMode: MarkdownRenderMode = MarkdownRenderMode.LAZY_COLUMN,
    enableScroll: Boolean = true,
    onLinkClick: ((String) -> Unit)? = null,
) {
    val scrollState = rememberScrollState()
    val lazyListState = rememberLazyListState()
    // Both scroll states are always created, but only one is attached: scrollState in COLUMN mode
    // and lazyListState otherwise. The navigation controller receives both, together with the
    // mode.
    val navigation = rememberMarkdownNavigationController(renderMode, enableScroll, scrollState, lazyListState, onLinkClick, document.blocks)
    val selection = remember { MarkdownSelectionController() }
    // Painted text opens every link through LocalUriHandler, so replacing it here sends all URIs
    // to the navigation controller; the handler is rebuilt only when the controller instance
    // changes.
    val uriHandler = remember(navigation) {
        object : UriHandler {
            override fun openUri(uri: String) = navigation.handleAnchorClick(uri)
        }
    }
    val clipboard = LocalClipboardManager.current
    val focusRequester = remember { FocusRequester() }
    // The effect restarts whenever hasSelection flips; when a selection appears, it moves focus to
    // the root so the key handler can see Ctrl+C.
    LaunchedEffect(selection.hasSelection) { if (selection.hasSelection) focusRequester.requestFocus() }
    // focusRequester comes before focusable in the chain, so a focus request lands on this
    // focusable node and the root can hold focus for key events.
    val rootModifier = modifier
        .focusRequester(focusRequester)
        .onPreviewKeyEvent { event ->
            val copy = event.type == KeyEventType.KeyDown && event.isCtrlPressed && event.key == Key.C && selection.hasSelection
            if (copy) clipboard.setText(AnnotatedString(selection.selectedText()))
            // True only when it copied, which consumes that key event; every other key, including
            // Ctrl+C with nothing selected, passes on to the rest of the tree.
            copy
        }
        .focusable()
    val spacing = Arrangement.spacedBy(LocalMarkdownTheme.current.blockSpacing)
    CompositionLocalProvider(LocalMarkdownSelectionController provides selection, LocalUriHandler provides uriHandler) {
        if (renderMode == MarkdownRenderMode.COLUMN) {
            Column(rootModifier.verticalScroll(scrollState, enabled = enableScroll), verticalArrangement = spacing) {
                // Keying each block by stableId keeps its composed state attached to that block
                // when blocks are inserted or removed before it.
                document.blocks.forEachIndexed { index, block ->
                    key(block.identity.stableId) {
                        // After each placement, records the block's top offset in pixels inside
                        // the Column, indexed by list position; for example, a block at index 2
                        // placed 480px down stores blockOffsets[2] = 480.
                        Box(Modifier.onPlaced { navigation.blockOffsets[index] = it.positionInParent().y.toInt() }) { PaintBlock(block) }
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = rootModifier,
                state = lazyListState,
                verticalArrangement = spacing,
                flingBehavior = if (renderMode == MarkdownRenderMode.PAGED_COLUMN) {
                    rememberSnapFlingBehavior(lazyListState)
                } else {
                    ScrollableDefaults.flingBehavior()
                },
                userScrollEnabled = enableScroll,
            ) {
                // The same stableId key as the COLUMN branch lets the lazy list keep item state
                // across changes to the block list.
                items(document.blocks, key = { it.identity.stableId }) { PaintBlock(it) }
            }
            // Runs only in the lazy modes and receives the same list state the LazyColumn scrolls.
            PrefetchNextMarkdownBlock(document, lazyListState, 0)
        }
    }
}
