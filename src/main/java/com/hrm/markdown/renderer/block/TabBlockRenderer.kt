/*
 * Renders a tabbed block from three sources: the parsed tab node, the render model and the layout
 * model. Each public entry point turns its tabs into a list of id-and-title headers and passes
 * them to the shared container. It also passes a lambda that draws the children of the tab at a
 * given index. The container remembers the selected tab by its stable id. On each composition it
 * turns that id back into an index for the header row and the content area.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.hrm.markdown.parser.ast.TabBlock
import com.hrm.markdown.parser.ast.TabItem
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.MarkdownBlockChildren
import com.hrm.markdown.renderer.internal.core.model.InternalRenderBlockModel
import com.hrm.markdown.renderer.internal.core.model.TabBlockModel
import com.hrm.markdown.renderer.internal.layout.LayoutTokens
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTabBlockModel

@Composable
fun TabBlockRenderer(
    node: TabBlock,
    modifier: Modifier = Modifier,
) {
    // Keyed on the node, so the filtering runs again only when a different node arrives; children
    // that are not tab items are dropped.
    val children = remember(node) { node.children.filterIsInstance<TabItem>() }
    // The early return is required because the container reads the first header to seed its
    // selection, and that read throws on an empty list.
    if (children.isEmpty()) return

    RenderTabContainer(
        tabs = children.map { tab -> TabHeader(stableId = tab.stableKey, title = tab.title) },
        modifier = modifier,
        content = { selectedIndex ->
            children.getOrNull(selectedIndex)?.let { selectedTab -> MarkdownBlockChildren(selectedTab) }
        },
    )
}

@Composable
fun RenderTabBlockModel(
    model: TabBlockModel,
    renderChildren: @Composable (List<InternalRenderBlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same empty-list guard as for the parsed node, for the same reason.
    if (model.items.isEmpty()) return
    RenderTabContainer(
        tabs = model.items.map { tab -> TabHeader(stableId = tab.identity.stableId, title = tab.title) },
        modifier = modifier,
        content = { selectedIndex ->
            model.items.getOrNull(selectedIndex)?.let { tab -> renderChildren(tab.children) }
        },
    )
}

@Composable
fun RenderTabLayoutBlockModel(
    model: LayoutTabBlockModel,
    renderChildren: @Composable (List<InternalLayoutBlockModel>) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (model.tabs.isEmpty()) return
    RenderTabContainer(
        tabs = model.tabs.map { tab -> TabHeader(stableId = tab.identity.stableId, title = tab.title) },
        modifier = modifier,
        content = { selectedIndex ->
            model.tabs.getOrNull(selectedIndex)?.let { tab -> renderChildren(tab.children) }
        },
    )
}

/**
 * Selection is tracked by the stable id rather than the position, so the same tab stays selected
 * when tabs are inserted or reordered.
 */
private data class TabHeader(val stableId: Long, val title: String)

@Composable
private fun RenderTabContainer(
    tabs: List<TabHeader>,
    modifier: Modifier = Modifier,
    content: @Composable (selectedIndex: Int) -> Unit,
) {
    val theme = LocalMarkdownTheme.current
    /**
     * Without keys, the initial value is read only on the first composition, so later changes to
     * the tab list never reset the selection.
     */
    var selectedId by remember { mutableLongStateOf(tabs.first().stableId) }
    /**
     * An id that is no longer present maps to index 0. For example, with ids [10, 20, 30] and 20
     * selected the index is 1; if 20 disappears, the search gives -1 and the index becomes 0.
     */
    val selectedIndex = tabs.indexOfFirst { tab -> tab.stableId == selectedId }.takeIf { it >= 0 } ?: 0

    // Fall back to the first tab when the selected one no longer exists.
    if (tabs.none { tab -> tab.stableId == selectedId }) {
        // The state write is deferred to after a successful composition instead of being made
        // mid-composition; the display already shows index 0 meanwhile.
        SideEffect {
            selectedId = tabs.first().stableId
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(theme.codeBlockBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(theme.codeBlockTitleBackground)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            tabs.forEachIndexed { index, tab ->
                val selected = index == selectedIndex
                Box(
                    modifier = Modifier
                        .clickable { selectedId = tab.stableId }
                        .padding(
                            horizontal = LayoutTokens.tabTitleHorizontalPadding,
                            vertical = LayoutTokens.tabTitleVerticalPadding,
                        ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = tab.title,
                        style = theme.bodyStyle.copy(
                            color = if (selected) theme.linkColor else Color.Gray,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        ),
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(LayoutTokens.tabContentPadding),
        ) {
            // Only the selected tab's children are composed; the lambdas guard the index with
            // getOrNull.
            content(selectedIndex)
        }
    }
}
