/*
 * Turns in-document anchor clicks into a scroll to the matching heading block, unless a caller
 * callback is set, which then receives the link instead. The composable helper keeps one
 * controller per coroutine scope and reassigns its mode, scroll states, callback and blocks on
 * every recomposition, so a click acts on the latest values. COLUMN mode scrolls a ScrollState to
 * a recorded pixel offset; lazy and paged modes scroll a LazyListState by item index.
 */
package com.hrm.markdown.renderer

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MarkdownNavigationController(
    private val coroutineScope: CoroutineScope,
) {
    var renderMode: MarkdownRenderMode = MarkdownRenderMode.LAZY_COLUMN
    var enableScroll: Boolean = true
    var scrollState: ScrollState? = null
    var lazyListState: LazyListState? = null
    var onLinkClick: ((String) -> Unit)? = null
    var blocks: List<InternalLayoutBlockModel> = emptyList()

    /** Top of each top-level block in the scrolling column, by block index; set as the COLUMN mode places them. */
    val blockOffsets = HashMap<Int, Int>()

    fun handleAnchorClick(anchor: String) {
        // A non-null callback takes every anchor and the built-in scroll is skipped.
        val currentOnLinkClick = onLinkClick
        if (currentOnLinkClick != null) {
            currentOnLinkClick(anchor)
            return
        }

        val match = MarkdownPatternRegistry.AnchorUrl.find(anchor)
        if (match == null) return
        // Group 1 of the pattern match is normalized, for example "Getting-Started" becomes
        // "getting started".
        val heading = match.groupValues[1].lowercase().replace("-", " ").replace("_", " ")
        // Only heading levels 1..6 whose lowercased text equals the normalized anchor qualify;
        // with duplicate headings the first one wins.
        val index = blocks.indexOfFirst { it is LayoutInlineBlockModel && it.headingLevel in 1..6 && it.inline.text.lowercase() == heading }
        if (index < 0) return

        coroutineScope.launch {
            try {
                when (renderMode) {
                    MarkdownRenderMode.COLUMN -> {
                        val state = scrollState
                        if (state != null) {
                            if (state.maxValue > 0) {
                                // If this block's offset has not been recorded yet, the coroutine
                                // ends without scrolling.
                                state.animateScrollTo(blockOffsets[index] ?: return@launch)
                            }
                        }
                    }
                    MarkdownRenderMode.LAZY_COLUMN,
                    MarkdownRenderMode.PAGED_COLUMN,
                                -> {
                        // With a start index of 0 the lazy item index equals the block index.
                        lazyListState?.animateScrollToItem(index = resolveLazyDocumentItemIndex(index, 0))
                    }
                }
            } catch (_: Exception) {
            }
        }
    }
}

/**
 * Shifts a block index by the number of items before the document, for example block 3 with start
 * 2 gives item 5.
 */
internal fun resolveLazyDocumentItemIndex(documentIndex: Int, documentStartIndex: Int): Int {
    return documentStartIndex + documentIndex
}

@Composable
internal fun rememberMarkdownNavigationController(
    renderMode: MarkdownRenderMode,
    enableScroll: Boolean,
    scrollState: ScrollState,
    lazyListState: LazyListState,
    onLinkClick: ((String) -> Unit)?,
    blocks: List<InternalLayoutBlockModel>,
): MarkdownNavigationController {
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the scope, so a new scope yields a new controller.
    val controller = remember(coroutineScope) {
        MarkdownNavigationController(coroutineScope = coroutineScope)
    }
    controller.renderMode = renderMode
    controller.enableScroll = enableScroll
    controller.scrollState = scrollState
    controller.lazyListState = lazyListState
    controller.onLinkClick = onLinkClick
    controller.blocks = blocks
    return controller
}
