/*
 * Drives the public Markdown composable through a Compose test rule and checks scrolling in every
 * render mode, link clicks and anchor jumps, figure prefetching, long-press selection with copy,
 * and directive rendering. Each test wraps inline blocks in a MarkdownLayoutSource, sets content
 * once, then acts through semantics actions, touch or key input. Between steps some tests change
 * snapshot state (mode, enableScroll, onLinkClick) to recompose in place. Wrapping the content in
 * key(mode) throws away remembered state, so each mode starts again from the top.
 */
package com.hrm.markdown.renderer

import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.hrm.markdown.example.inline
import com.hrm.markdown.example.render
import com.hrm.markdown.example.writeExampleImage
import com.hrm.markdown.renderer.internal.compose.MarkdownPlatform
import com.hrm.markdown.renderer.internal.core.model.BlockIdentity
import com.hrm.markdown.renderer.internal.core.model.DirectiveBlockModel
import com.hrm.markdown.renderer.internal.core.model.FigureBlockModel
import com.hrm.markdown.renderer.internal.layout.engine.MarkdownLayoutSource
import com.hrm.markdown.renderer.internal.layout.model.LayoutFigureBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutInlineBlockModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class MarkdownStartTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Thirty one-line blocks overflow the 200dp viewports below, so a swipe can carry "Block 0"
     * out of view.
     */
    private val blocks = List(30) { inline("Block $it") }

    /**
     * The id comes from the URL's hash, so links with different URLs get different identities; the
     * text is the URL itself, so tests can find the node by it.
     */
    private fun link(url: String) =
        LayoutInlineBlockModel(BlockIdentity(url.hashCode().toLong()), buildAnnotatedString { withLink(LinkAnnotation.Url(url)) { append(url) } })

    /**
     * onNodeWithText needs exactly one matching node, so the node count is checked first; a block
     * scrolled out of a lazy list may no longer exist at all, while one in a plain column still
     * exists but is clipped.
     */
    private fun firstBlockShown() =
        rule.onAllNodesWithText("Block 0").fetchSemanticsNodes().isNotEmpty() && rule.onNodeWithText("Block 0").isDisplayed()

    /**
     * Tapping 4px in from the left lands on the first glyphs of the link text, inside the link
     * annotation, rather than on empty space after it.
     */
    private fun clickLink(url: String) = rule.onNodeWithText(url).performTouchInput { click(Offset(4f, centerY)) }

    @Test
    fun paintsTheDocumentInEveryModeAndEnableScrollStopsUserScrolling() {
        var mode by mutableStateOf(MarkdownRenderMode.COLUMN)
        var enableScroll by mutableStateOf(false)
        rule.setContent { key(mode) { Markdown(MarkdownLayoutSource(blocks), Modifier.height(200.dp).testTag("md"), mode, enableScroll) } }
        // enableScroll is reset before the mode changes, so each mode first gets a swipe that must
        // leave Block 0 visible, then a swipe with scrolling enabled that must carry it away.
        for (renderMode in MarkdownRenderMode.entries) {
            enableScroll = false
            mode = renderMode
            rule.onNodeWithTag("md").performTouchInput { swipeUp() }
            assertTrue(firstBlockShown())
            enableScroll = true
            rule.onNodeWithTag("md").performTouchInput { swipeUp() }
            assertFalse(firstBlockShown())
        }
    }

    @Test
    fun linksCallOnLinkClickOrScrollToAnchors() {
        val clicked = mutableListOf<String>()
        var onLinkClick by mutableStateOf<((String) -> Unit)?>({ url -> clicked += url })
        var mode by mutableStateOf(MarkdownRenderMode.LAZY_COLUMN)
        // Layout is 15 blocks, the heading at index 15, 15 more blocks, the anchor link at 31 and
        // the external link at 32, for 33 items.
        val document = MarkdownLayoutSource(blocks.take(15) + inline("Some Heading", 2) + blocks.drop(15) + link("#Some-Heading") + link("https://example.com/"))
        rule.setContent { key(mode) { Markdown(document, Modifier.height(200.dp).testTag("md"), mode, onLinkClick = onLinkClick) } }
        val headingTop = { rule.onNodeWithText("Some Heading").getUnclippedBoundsInRoot().top }
        // Index 32 is the last item, so both links are on screen and the heading at 15 is far
        // above the viewport.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(32)
        clickLink("#Some-Heading")
        // While a callback is set, even an anchor link goes only to it and does not scroll.
        assertEquals(listOf("#Some-Heading"), clicked)
        // With no callback the renderer handles links itself: the external URL leaves the heading
        // off screen, and the anchor scrolls the heading to near the top.
        onLinkClick = null
        clickLink("https://example.com/")
        rule.onNodeWithText("Some Heading").assertDoesNotExist()
        clickLink("#Some-Heading")
        val lazyTop = headingTop()
        assertTrue(lazyTop < 10.dp)

        // The column rebuilds from the top; after scrolling down to the links, the same anchor
        // must place the heading at the same offset as the lazy list did.
        mode = MarkdownRenderMode.COLUMN
        val scrolling = rule.onNode(hasScrollAction())
        scrolling.performScrollToNode(hasText("https://example.com/"))
        clickLink("#Some-Heading")
        assertEquals(lazyTop, headingTop())
        // Only the first click reached the list, because onLinkClick stayed null afterwards.
        assertEquals(1, clicked.size)
    }

    @Test
    fun scrollingNearTheEndPrefetchesTheNextFigure() {
        // The 30dp viewport shows about one block, so the figure at index 20 stays out of view
        // even after scrolling to index 19.
        val path = writeExampleImage().path
        val figure = LayoutFigureBlockModel(BlockIdentity(100), FigureBlockModel(BlockIdentity(101), path, "Late figure"))
        val document = MarkdownLayoutSource(blocks.take(20) + figure)
        rule.setContent { Markdown(document, Modifier.height(30.dp)) }
        assertNull(MarkdownPlatform.getCachedPrefetchIndex(document))
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
        // waitForIdle lets the prefetch work started by the scroll finish before the caches are
        // read.
        rule.waitForIdle()
        rule.onNodeWithText("Late figure").assertDoesNotExist()
        // The figure's caption is still absent, yet the cached index is the scrolled-to position
        // and the image for path is already cached.
        assertEquals(19, MarkdownPlatform.getCachedPrefetchIndex(document))
        assertTrue(MarkdownPlatform.imageCache.containsKey(path))
    }

    @Test
    fun longPressSelectsABlockAndCtrlCCopiesIt() {
        var copied: AnnotatedString? = null
        // Fake clipboard that keeps the last copied text so the test can read it back.
        val clipboard = object : ClipboardManager {
            override fun setText(annotatedString: AnnotatedString) {
                copied = annotatedString
            }

            override fun getText() = copied
        }
        rule.setContent {
            CompositionLocalProvider(LocalClipboardManager provides clipboard) {
                Markdown(MarkdownLayoutSource(blocks.take(2)), Modifier.testTag("md"))
            }
        }
        // Samples one pixel 2px from the right edge and 4px down, in the first block's row but to
        // the right of the short text, so it changes only if the block's background changes.
        val pixel = { rule.onNodeWithTag("md").captureToImage().toAwtImage().let { it.getRGB(it.width - 2, 4) } }
        val plain = pixel()
        rule.onNodeWithText("Block 0").performTouchInput { longClick() }
        assertNotEquals(plain, pixel())
        // Ctrl+C is sent to the Markdown node itself and must copy the selected block's plain
        // text.
        rule.onNodeWithTag("md").performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        assertEquals("Block 0", copied?.text)
        // A second long press on the same block clears the selection, and the pixel returns to its
        // first colour.
        rule.onNodeWithText("Block 0").performTouchInput { longClick() }
        assertEquals(plain, pixel())
    }

    @Test
    fun directivesRenderThroughTheRegistryOrTheFallback() {
        // The "badge" renderer prints the tag name and its color argument, then renders the
        // directive's children through scope.content.
        val registry = MarkdownDirectiveRegistry(
            mapOf<String, @Composable (DirectiveBlockRenderScope) -> Unit>(
                "badge" to { scope ->
                    Text("${scope.tagName} ${scope.args["color"]}")
                    scope.content?.invoke()
                },
            ),
        )
        val document = MarkdownLayoutSource(
            listOf(
                render(DirectiveBlockModel(BlockIdentity(100), "badge", mapOf("color" to "red")), inline("badge body")),
                render(DirectiveBlockModel(BlockIdentity(101), "unknown", mapOf("k" to "v"))),
            ),
        )
        rule.setContent { CompositionLocalProvider(LocalMarkdownDirectiveRegistry provides registry) { Markdown(document) } }
        rule.onNodeWithText("badge red").assertExists()
        rule.onNodeWithText("badge body").assertExists()
        // The fallback prints the tag name followed by key=value pairs.
        rule.onNodeWithText("unknown k=v").assertExists()
        // For a registered tag, the registry renderer replaces the fallback instead of adding to
        // it.
        rule.onNodeWithText("badge color=red").assertDoesNotExist()
    }
}
