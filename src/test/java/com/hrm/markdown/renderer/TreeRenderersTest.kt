/*
 * Tests the block renderers on parsed AST nodes directly, bypassing the Markdown entry point:
 * custom containers, tab blocks, tables, the raw grid layout and automatic column widths. Nodes
 * come from exampleTree by fixed index (0 container, 1 tab block, 2 table) or are built inline for
 * edge cases. Assertions read text layout results, semantics properties, captured pixels and node
 * bounds.
 */
package com.hrm.markdown.renderer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertPositionInRootIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.hrm.markdown.example.exampleTree
import com.hrm.markdown.parser.ast.CustomContainer
import com.hrm.markdown.parser.ast.Paragraph
import com.hrm.markdown.parser.ast.TabBlock
import com.hrm.markdown.parser.ast.Table
import com.hrm.markdown.parser.ast.TableBody
import com.hrm.markdown.parser.ast.TableCell
import com.hrm.markdown.parser.ast.TableRow
import com.hrm.markdown.parser.ast.Text
import com.hrm.markdown.renderer.block.CustomContainerRenderer
import com.hrm.markdown.renderer.block.TabBlockRenderer
import com.hrm.markdown.renderer.block.TableGridLayout
import com.hrm.markdown.renderer.block.TableRenderer
import com.hrm.markdown.renderer.internal.layout.table.computeAutoTableColumnWidths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

/**
 * Calls the node's GetTextLayoutResult semantics action, which fills the list; the call fails if
 * the node has no such action or reports no layout.
 */
fun SemanticsNodeInteraction.textLayout(): TextLayoutResult {
    val results = mutableListOf<TextLayoutResult>()
    fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
    return results.first()
}

class TreeRenderersTest {
    @get:Rule
    val rule = createComposeRule()

    private val tree = exampleTree()

    @Test
    fun customContainerShowsThemeIconTitleAndFallbacks() {
        val paragraph = Paragraph(listOf(Text("Body text")))
        rule.setContent {
            CustomContainerRenderer(tree[0] as CustomContainer)
            // A "spoiler" container with an empty title must still show a title row, and the test
            // expects the text "Spoiler" for it.
            CustomContainerRenderer(CustomContainer("spoiler", "", listOf(paragraph)))
            // With both type and title empty the container falls back to a plain body.
            CustomContainerRenderer(CustomContainer("", "", listOf(paragraph)))
        }
        rule.onNodeWithText("⚠").assertExists()
        rule.onNodeWithText("Warning").assertExists()
        rule.onNodeWithText("Mind the gap.").assertExists()
        rule.onNodeWithText("Spoiler").assertExists()
        // Only the titled fallback draws an icon: the untitled one has no title row.
        rule.onAllNodesWithText("📦").assertCountEquals(1)
        // Only the two fallback containers use this paragraph, so it appears exactly twice.
        rule.onAllNodesWithText("Body text").assertCountEquals(2)
    }

    @Test
    fun tabBlockShowsTheSelectedTabOnly() {
        rule.setContent {
            TabBlockRenderer(tree[1] as TabBlock)
            // The paragraph is not a tab, so this block has nothing to show and must take no
            // height.
            Box(Modifier.testTag("empty")) { TabBlockRenderer(TabBlock(listOf(Paragraph(listOf(Text("not a tab")))))) }
        }
        rule.onNodeWithText("Java").assertExists()
        rule.onNodeWithText("fun main() {}").assertExists()
        rule.onNodeWithText("void main() {}").assertDoesNotExist()
        // Clicking the "Java" tab swaps the visible body, and the other tab's code leaves the
        // tree.
        rule.onNodeWithText("Java").performClick()
        rule.onNodeWithText("void main() {}").assertExists()
        rule.onNodeWithText("fun main() {}").assertDoesNotExist()
        rule.onNodeWithTag("empty").assertHeightIsEqualTo(0.dp)
    }

    @Test
    fun tableShadesHeadersAlignsCellsAndScrollsWhenWide() {
        // A single 200-character cell inside a 200dp box is far wider than its container.
        val wide = Table(listOf(Table.Alignment.NONE), listOf(TableBody(listOf(TableRow(listOf(TableCell(listOf(Text("x".repeat(200))))))))))
        rule.setContent {
            Box(Modifier.testTag("table")) { TableRenderer(tree[2] as Table) }
            Box(Modifier.width(200.dp).testTag("wide")) { TableRenderer(wide) }
        }
        val header = rule.onNodeWithText("Left")
        assertEquals(FontWeight.Bold, header.textLayout().layoutInput.style.fontWeight)
        // Body cells leave fontWeight unset, so the style reports null rather than Normal.
        assertEquals(null, rule.onNodeWithText("cell 0").textLayout().layoutInput.style.fontWeight)
        val center = rule.onNodeWithText("cell 1").textLayout()
        val right = rule.onNodeWithText("cell 2").textLayout()
        // getLineLeft and getLineRight locate the text inside the cell's layout width: a centred
        // cell has space on both sides, and a right-aligned one has space only on the left, within
        // 1px.
        assertTrue(center.getLineLeft(0) > 0f && center.size.width - center.getLineRight(0) > 0f)
        assertTrue(right.getLineLeft(0) > 0f && right.size.width - right.getLineRight(0) < 1f)
        // The header row's top-left pixel, inside its 1px borders, is the theme's header background.
        val image = rule.onNodeWithTag("table").captureToImage().toAwtImage()
        assertEquals(MarkdownTheme().tableHeaderBackground.toArgb(), image.getRGB(4, 4))
        // The table's horizontal scroller is the wide box's first child; a positive max range
        // means the content can scroll.
        val scroll = rule.onNodeWithTag("wide").fetchSemanticsNode().children.first().config[SemanticsProperties.HorizontalScrollAxisRange]
        assertTrue(scroll.maxValue() > 0f)
    }

    @Test
    fun tableGridPlacesCellsAndChecksTheirCount() {
        rule.setContent {
            // Density 1 makes dp equal px, so the integer pixel sizes below can be checked as dp.
            CompositionLocalProvider(LocalDensity provides Density(1f)) {
                // Columns of 40 and 60 px and rows of 20 and 30 px, so the grid is 100 by 50 and
                // the last cell starts at (40, 20).
                TableGridLayout(2, 2, null, intArrayOf(40, 60), intArrayOf(20, 30), Modifier.testTag("grid")) {
                    repeat(4) { Box(Modifier.testTag("cell$it")) }
                }
            }
        }
        rule.onNodeWithTag("cell3").assertPositionInRootIsEqualTo(40.dp, 20.dp)
        rule.onNodeWithTag("grid").assertWidthIsEqualTo(100.dp).assertHeightIsEqualTo(50.dp)
    }

    @Test
    fun tableGridFailsOnAWrongCellCount() {
        // runCatching wraps both calls because the count check can fail during composition or
        // during the layout pass that waitForIdle runs.
        val error = runCatching {
            rule.setContent { TableGridLayout(2, 2, null) { repeat(3) { Box(Modifier) } } }
            rule.waitForIdle()
        }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().contains("expected 4 cells, got 3"))
    }

    @Test
    fun autoColumnWidthsFitShrinkOrShareTheFreeWidth() {
        val min = listOf(10f, 20f)
        val max = listOf(50f, 40f)
        // With no width limit, or a limit of at least the max sum (90), every column gets its max
        // width; below the min sum (30), columns keep their min widths and are not shrunk further.
        assertEquals(max, computeAutoTableColumnWidths(min, max, null))
        assertEquals(max, computeAutoTableColumnWidths(min, max, 100f))
        assertEquals(min, computeAutoTableColumnWidths(min, max, 25f))
        // 30 free px shared 40:20 over the min widths.
        assertEquals(listOf(30f, 30f), computeAutoTableColumnWidths(min, max, 60f))
    }
}
