/*
 * Drives the painters and block renderers in a Compose test rule and checks what they show. It
 * checks text and content descriptions for every example block, tab switching, header bold and
 * shading, fixed table geometry, code line numbers and highlighting, and fallbacks for bad math
 * and missing images. Pixel checks capture a node to an image and compare colours with a default
 * MarkdownTheme built here.
 */
package com.hrm.markdown.renderer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hrm.markdown.example.exampleBlocks
import com.hrm.markdown.example.render
import com.hrm.markdown.example.writeExampleImage
import com.hrm.markdown.renderer.block.FencedCodeBlockRenderer
import com.hrm.markdown.renderer.block.MathBlockRenderer
import com.hrm.markdown.renderer.block.RenderFigureBlockModel
import com.hrm.markdown.renderer.block.RenderTabBlockModel
import com.hrm.markdown.renderer.block.RenderTableBlockModel
import com.hrm.markdown.renderer.block.RenderTableLayoutBlockModel
import com.hrm.markdown.renderer.internal.compose.PaintLayoutBlockColumn
import com.hrm.markdown.renderer.internal.compose.PaintRenderBlockColumn
import com.hrm.markdown.renderer.internal.core.model.BlockIdentity
import com.hrm.markdown.renderer.internal.core.model.FallbackLeafBlockModel
import com.hrm.markdown.renderer.internal.core.model.FigureBlockModel
import com.hrm.markdown.renderer.internal.core.model.HeadingBlockModel
import com.hrm.markdown.renderer.internal.core.model.HtmlBlockModel
import com.hrm.markdown.renderer.internal.core.model.ParagraphBlockModel
import com.hrm.markdown.renderer.internal.core.model.TabBlockModel
import com.hrm.markdown.renderer.internal.core.model.TableBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRenderBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTableBlockModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test

class BlockPaintingTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * JUnit builds a new instance for each test method, so each test gets its own temp image.
     */
    private val imagePath = writeExampleImage().path
    private val theme = MarkdownTheme()

    @Test
    fun paintsEveryBlockKindAndNestedContent() {
        // Identity-only blocks with no children. Negative ids keep them apart from the
        // counter-made ids.
        val silent = listOf(HeadingBlockModel(BlockIdentity(-1)), ParagraphBlockModel(BlockIdentity(-2)), FallbackLeafBlockModel(BlockIdentity(-3)))
        rule.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                PaintLayoutBlockColumn(exampleBlocks(imagePath))
                // Tagged so their total height can be checked. Wrapped with no children, they must
                // paint nothing.
                Box(Modifier.testTag("silent")) { PaintLayoutBlockColumn(silent.map { render(it) }) }
            }
        }
        // onFirst is needed because several strings, such as cells shown by both tables, appear
        // more than once.
        listOf(
            "Markdown blocks", "Jump to Tables and Tabs or leave for the web.", "kotlin", "10", "val answer = 42",
            "A quoted thought.", "Name", "42", "Render tab", "Layout tab", "Render term", "Layout term", "1.", "2.",
            "• Render contents", "  • Render section", "• Layout contents", "[knuth84] Literate Programming.",
            "[dijkstra68] Go To Considered Harmful.", "Render figure", "Layout figure", "<kbd>Ctrl</kbd>", "mermaid",
            "graph TD; A-->B", "sql", "SELECT 1;", "Tip", "An admonition body.", "Custom note", "A container body.",
            "youtube id=abc", "Directive body.", "HTML container body.", "Fallback container body.", "The end.",
            // Nested blocks, painted through the painter's content slots.
            "3.", "render item", "•", "layout item", "render tab body", "layout tab body", "render definition",
            "layout definition", "render left", "render right", "layout left", "layout right", "render footnote", "layout footnote",
        ).forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        // Math paints as an image whose content description is its LaTeX source, not as text.
        rule.onNodeWithContentDescription("E = mc^2").assertExists()
        rule.onNodeWithContentDescription("\\frac{a}{b}").assertExists()
        // Zero height shows that the identity-only kinds add no space.
        rule.onNodeWithTag("silent").assertHeightIsEqualTo(0.dp)
    }

    @Test
    fun modelRenderersSwitchTabsShadeHeadersAndKeepFixedSizes() {
        val blocks = exampleBlocks(imagePath)
        // single() fails unless the example list holds exactly one table of each kind.
        val table = blocks.filterIsInstance<LayoutRenderBlockModel>().map { it.block }.filterIsInstance<TableBlockModel>().single()
        val layoutTable = blocks.filterIsInstance<LayoutTableBlockModel>().single()
        // Two tabs with ids 2 and 3 and body blocks 4 and 5. Each body's text is the title plus "
        // body".
        val tabs = TabBlockModel(BlockIdentity(1), listOf("One", "Two").mapIndexed { index, title ->
            TabBlockModel.Item(BlockIdentity(2L + index), title, listOf(HtmlBlockModel(BlockIdentity(4L + index), "$title body")))
        })
        rule.setContent {
            Column {
                // Only the selected tab's children are painted, so just one body is in the tree at
                // a time.
                RenderTabBlockModel(tabs, renderChildren = { PaintRenderBlockColumn(it) })
                RenderTableBlockModel(table, Modifier.testTag("table"))
                RenderTableLayoutBlockModel(layoutTable, Modifier.testTag("layout"))
            }
        }
        rule.onNodeWithText("One body").assertExists()
        // Clicking a title switches tabs, and the first body then leaves the composition.
        rule.onNodeWithText("Two").performClick()
        rule.onNodeWithText("Two body").assertExists()
        rule.onNodeWithText("One body").assertDoesNotExist()

        // Index 0 is the header cell of the first table, and its style must be bold.
        assertEquals(FontWeight.Bold, rule.onAllNodesWithText("Name")[0].textLayout().layoutInput.style.fontWeight)
        val image = rule.onNodeWithTag("table").captureToImage().toAwtImage()
        // Pixel (4, 4) lies near the top-left corner, inside the header row, so it must match the
        // header background.
        assertEquals(theme.tableHeaderBackground.toArgb(), image.getRGB(4, 4))

        // Columns of 120 and 80, two rows of 40: the second column starts at 120, inside its padding.
        rule.onNodeWithTag("layout").assertHeightIsEqualTo(80.dp)
        // Cell positions are measured from the layout table's own origin, not from the root.
        val origin = rule.onNodeWithTag("layout").getUnclippedBoundsInRoot()
        // Index 1 is the "42" in the layout table; index 0 belongs to the render-model table
        // composed above it.
        val cell = rule.onAllNodesWithText("42")[1].getUnclippedBoundsInRoot()
        assertEquals(120.dp + theme.tableCellPadding, cell.left - origin.left)
        // The cell's width is the 80 column less padding on both sides.
        assertEquals(80.dp - theme.tableCellPadding * 2, cell.right - cell.left)
    }

    @Test
    fun codeBlockNumbersFromStartLineTintsHighlightsAndFallsBackToLanguage() {
        rule.setContent { FencedCodeBlockRenderer("a\nb", "kotlin", null, true, 10, setOf(11), Modifier.testTag("code")) }
        // The null title means the language must appear as the label.
        rule.onNodeWithText("kotlin").assertExists()
        // Numbering starts at 10, so no row may read "1".
        rule.onNodeWithText("1").assertDoesNotExist()
        val image = rule.onNodeWithTag("code").captureToImage().toAwtImage()
        // Samples a pixel at x 2, two pixels below the top of the given line number, inside that
        // row's background.
        val rowColor = { line: String -> image.getRGB(2, rule.onNodeWithText(line).getUnclippedBoundsInRoot().top.value.toInt() + 2) }
        assertEquals(theme.codeBlockBackground.toArgb(), rowColor("10"))
        assertNotEquals(theme.codeBlockBackground.toArgb(), rowColor("11"))
    }

    @Test
    fun mathShowsAnImageOrItsSource() {
        rule.setContent {
            Column {
                MathBlockRenderer("x^2")
                // An unbalanced command that cannot render must show as its source text, with no
                // image described by it.
                MathBlockRenderer("\\notacommand{")
            }
        }
        rule.onNodeWithContentDescription("x^2").assertExists()
        rule.onNodeWithText("\\notacommand{").assertExists()
        rule.onAllNodesWithContentDescription("\\notacommand{").assertCountEquals(0)
    }

    @Test
    fun figureShowsItsImageOrAPlaceholderWithTheCaption() {
        rule.setContent {
            Column {
                RenderFigureBlockModel(FigureBlockModel(BlockIdentity(1), imagePath, "Found"))
                // A path with no file behind it: the caption must still show, but no image may
                // carry it as a description.
                RenderFigureBlockModel(FigureBlockModel(BlockIdentity(2), "/no/such/image.png", "Missing"))
            }
        }
        rule.onNodeWithContentDescription("Found").assertExists()
        rule.onNodeWithText("Missing").assertExists()
        rule.onAllNodesWithContentDescription("Missing").assertCountEquals(0)
    }
}
