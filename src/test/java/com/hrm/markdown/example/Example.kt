/*
 * Builds a hand-made demo document and shows it in a desktop window beside the three renderers
 * that take syntax-tree nodes. The paint test reuses these builders. Block ids come from a
 * file-level counter, so every call to exampleBlocks hands out fresh, increasing ids.
 * exampleBlocks mixes render models wrapped by render with dedicated layout kinds.
 * writeExampleImage supplies a real PNG path, so figure blocks have a file to load.
 */
package com.hrm.markdown.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.hrm.markdown.parser.ast.CustomContainer
import com.hrm.markdown.parser.ast.Node
import com.hrm.markdown.parser.ast.Paragraph
import com.hrm.markdown.parser.ast.TabBlock
import com.hrm.markdown.parser.ast.TabItem
import com.hrm.markdown.parser.ast.Table
import com.hrm.markdown.parser.ast.TableBody
import com.hrm.markdown.parser.ast.TableCell
import com.hrm.markdown.parser.ast.TableHead
import com.hrm.markdown.parser.ast.TableRow
import com.hrm.markdown.parser.ast.Text
import com.hrm.markdown.renderer.Markdown
import com.hrm.markdown.renderer.block.CustomContainerRenderer
import com.hrm.markdown.renderer.block.TabBlockRenderer
import com.hrm.markdown.renderer.block.TableRenderer
import com.hrm.markdown.renderer.internal.core.model.*
import com.hrm.markdown.renderer.internal.layout.engine.MarkdownLayoutSource
import com.hrm.markdown.renderer.internal.layout.model.*
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Shared by every builder and never reset, so ids keep rising across all calls in the process.
 */
private var nextId = 0L
/**
 * Pre-increments, so ids from here are always positive. The negative ids the paint test uses for
 * its silent blocks can never collide with them.
 */
private fun id() = BlockIdentity(++nextId)
/**
 * Used as both the bounds and the content bounds of every block wrapped by render.
 */
private val zero = LayoutRect(0f, 0f, 0f, 0f)

/**
 * Levels 1 and 2 also get a divider. Level 0 stays plain text, since only 1 to 6 style as
 * headings.
 */
fun inline(text: String, headingLevel: Int = 0) = LayoutInlineBlockModel(id(), AnnotatedString(text), headingLevel, headingLevel in 1..2)
/**
 * The layout block reuses the wrapped block's identity, so both share one stableId.
 */
fun render(block: InternalRenderBlockModel, vararg children: InternalLayoutBlockModel) =
    LayoutRenderBlockModel(block.identity, zero, zero, block, children.toList())
/**
 * HTML blocks serve as nested children, and the paint test looks for their text verbatim.
 */
private fun html(text: String) = HtmlBlockModel(id(), text)
private fun cell(text: String) = TableCellBlockModel(AnnotatedString(text))
private fun paragraph(text: String) = Paragraph(listOf(Text(text)))
/**
 * Each string becomes one cell holding a single Text node. A row may have fewer cells than the
 * table has columns, as the short body row shows.
 */
private fun tableRow(vararg texts: String) = TableRow(texts.map { TableCell(listOf(Text(it))) })

/** A solid blue square, written as a PNG file for the figure block. */
fun writeExampleImage(): File {
    // 120 by 80 pixels of RGB, which the next line fills edge to edge.
    val image = BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB)
    // dispose releases the graphics context once the fill is done.
    image.createGraphics().apply { color = java.awt.Color(0x0969DA); fillRect(0, 0, 120, 80); dispose() }
    // A temp file with a generated name, deleted when the JVM exits, so each call returns a new
    // path.
    return File.createTempFile("figure", ".png").also { ImageIO.write(image, "png", it); it.deleteOnExit() }
}

/** One block of each kind that the painter dispatches. */
fun exampleBlocks(imagePath: String): List<InternalLayoutBlockModel> {
    // One link style object, shared by both links below.
    val link = TextLinkStyles(SpanStyle(color = androidx.compose.ui.graphics.Color(0xFF0969DA), textDecoration = TextDecoration.Underline))
    // Link annotations wrap only the link words, so the plain text still reads as one sentence,
    // which the paint test finds whole.
    val intro = buildAnnotatedString {
        append("Jump to ")
        // The fragment is the text of the later level-2 heading, with spaces turned into hyphens.
        withLink(LinkAnnotation.Url("#Tables-and-Tabs", link)) { append("Tables and Tabs") }
        append(" or leave for ")
        withLink(LinkAnnotation.Url("https://example.com/", link)) { append("the web") }
        append(".")
    }
    // One header row and one body row. The same list feeds both tables below, so they show the
    // same cells.
    val rows = listOf(
        TableRowBlockModel(listOf(cell("Name"), cell("Score")), isHeader = true),
        TableRowBlockModel(listOf(cell("Ada"), cell("42")), isHeader = false),
    )
    // List order is painting order. Most kinds appear twice, once as a wrapped render model and
    // once as their layout kind.
    return listOf(
        inline("Markdown blocks", headingLevel = 1),
        LayoutInlineBlockModel(id(), intro),
        render(HeadingBlockModel(id())),
        render(CodeBlockModel(id(), "val answer = 42\nprintln(answer)", "kotlin", startLine = 10, highlightedLines = setOf(11))),
        render(MathBlockModel(id(), "E = mc^2")),
        render(BlockQuoteBlockModel(id()), inline("A quoted thought.")),
        render(ListBlockModel(id(), ordered = true, startNumber = 3, items = listOf(listOf(html("render item"))))),
        LayoutListBlockModel(id(), ordered = false, startNumber = 1, items = listOf(listOf(inline("layout item")))),
        inline("Tables and Tabs", headingLevel = 2),
        render(TableBlockModel(id(), listOf(Table.Alignment.LEFT, Table.Alignment.RIGHT), rows)),
        LayoutTableBlockModel(
            id(), listOf(120f, 80f),
            listOf(LayoutRect(0f, 0f, 200f, 40f), LayoutRect(0f, 40f, 200f, 40f)).zip(rows) { frame, row ->
                LayoutTableBlockModel.Row(frame, row.cells.map { LayoutTableBlockModel.Cell(Table.Alignment.CENTER.ordinal, row.isHeader, it) })
            },
        ),
        render(TabBlockModel(id(), listOf(TabBlockModel.Item(id(), "Render tab", listOf(html("render tab body")))))),
        LayoutTabBlockModel(id(), listOf(LayoutTabBlockModel.Tab(id(), "Layout tab", listOf(inline("layout tab body"))))),
        render(DefinitionListBlockModel(id(), listOf(DefinitionListBlockModel.Item(AnnotatedString("Render term"), listOf(html("render definition")))))),
        LayoutDefinitionListBlockModel(id(), listOf(LayoutDefinitionListBlockModel.Item(inline("Layout term"), listOf(inline("layout definition"))))),
        render(ColumnsLayoutBlockModel(id(), listOf(listOf(html("render left")), listOf(html("render right"))))),
        LayoutColumnsBlockModel(id(), listOf(listOf(inline("layout left")), listOf(inline("layout right")))),
        render(FootnoteDefinitionBlockModel(id(), "1", listOf(html("render footnote")))),
        LayoutFootnoteBlockModel(id(), "2", inline("layout footnote"), emptyList()),
        render(TocBlockModel(id(), listOf(TocBlockModel.Entry(1, "Render contents"), TocBlockModel.Entry(2, "Render section")))),
        LayoutTocBlockModel(id(), TocBlockModel(id(), listOf(TocBlockModel.Entry(1, "Layout contents")))),
        render(BibliographyDefinitionBlockModel(id(), "knuth84", "Literate Programming.")),
        LayoutBibliographyBlockModel(id(), BibliographyDefinitionBlockModel(id(), "dijkstra68", "Go To Considered Harmful.")),
        render(FigureBlockModel(id(), imagePath, "Render figure")),
        LayoutFigureBlockModel(id(), FigureBlockModel(id(), imagePath, "Layout figure")),
        render(HtmlBlockModel(id(), "<kbd>Ctrl</kbd>")),
        render(DiagramBlockModel(id(), DiagramBlockWidgetModel("mermaid", "graph TD; A-->B"))),
        LayoutWidgetBlockModel(id(), CodeBlockWidgetModel("SELECT 1;", "sql")),
        LayoutWidgetBlockModel(id(), MathBlockWidgetModel("\\frac{a}{b}")),
        render(AdmonitionBlockModel(id(), "tip", "", listOf(ParagraphBlockModel(id()))), inline("An admonition body.")),
        render(CustomContainerBlockModel(id(), "note", "Custom note", listOf(ParagraphBlockModel(id()))), inline("A container body.")),
        render(DirectiveBlockModel(id(), "youtube", mapOf("id" to "abc")), inline("Directive body.")),
        render(HtmlContainerBlockModel(id()), inline("HTML container body.")),
        render(FallbackContainerBlockModel(id()), inline("Fallback container body.")),
        render(PageBreakBlockModel(id())),
        render(ThematicBreakBlockModel(id())),
        inline("The end."),
    )
}

/** The three renderers that take syntax-tree nodes. */
fun exampleTree(): List<Node> = listOf(
    CustomContainer("warning", "", listOf(paragraph("Mind the gap."))),
    TabBlock(listOf(TabItem("Kotlin", 1L, listOf(paragraph("fun main() {}"))), TabItem("Java", 2L, listOf(paragraph("void main() {}"))))),
    Table(
        listOf(Table.Alignment.LEFT, Table.Alignment.CENTER, Table.Alignment.RIGHT),
        listOf(
            TableHead(listOf(tableRow("Left", "Center", "Right"))),
            TableBody(listOf(tableRow("short row"), tableRow("cell 0", "cell 1", "cell 2"))),
        ),
    ),
)

fun main() = application {
    // Each run writes a fresh temp image and builds the document around its path.
    val document = MarkdownLayoutSource(exampleBlocks(writeExampleImage().path))
    Window(onCloseRequest = ::exitApplication, title = "Markdown renderers", state = rememberWindowState(size = DpSize(1100.dp, 800.dp))) {
        Surface {
            // Two halves of equal weight: the laid-out document on the left and the node-based
            // renderers on the right.
            Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Markdown(document = document, modifier = Modifier.weight(1f))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Destructuring is positional, so the casts below depend on exampleTree
                    // returning container, tabs and table in that order.
                    val (container, tabs, table) = exampleTree()
                    CustomContainerRenderer(container as CustomContainer)
                    TabBlockRenderer(tabs as TabBlock)
                    TableRenderer(table as Table)
                }
            }
        }
    }
}
