/*
 * Defines the block models built from the parsed syntax tree and handed to the painters. Every
 * kind extends a sealed base that carries a BlockIdentity, so a when over the base is exhaustive
 * and any block can be keyed by its stableId. Kinds with no payload hold only their identity.
 * Container kinds hold child block models, which makes the tree recursive. Table cells keep styled
 * text as AnnotatedString. Content drawn by a widget is described by a separate, open
 * BlockWidgetModel hierarchy.
 */
package com.hrm.markdown.renderer.internal.core.model

import androidx.compose.ui.text.AnnotatedString
import com.hrm.markdown.parser.ast.Table

/** Identifies a block across recompositions and document updates. */
data class BlockIdentity(val stableId: Long)

/** A block compiled from the syntax tree, ready to paint. */
sealed class InternalRenderBlockModel {
    /**
     * Each subclass overrides this in its constructor, so identity takes part in data-class
     * equality and hashing along with the payload.
     */
    abstract val identity: BlockIdentity
}

/**
 * These kinds have nothing but an identity. Any content they show must come from elsewhere, such
 * as the children of the layout block that wraps them.
 */
data class HeadingBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()
data class ParagraphBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()
data class HtmlParagraphBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()
data class BlockQuoteBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()
data class HtmlContainerBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()
data class FallbackContainerBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()
data class FallbackLeafBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()
data class PageBreakBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()
data class ThematicBreakBlockModel(override val identity: BlockIdentity) : InternalRenderBlockModel()

/**
 * startLine is the number printed on the first code line, and highlightedLines uses the same
 * numbering. With startLine 10, the set {11} marks the second line. title defaults to null.
 */
data class CodeBlockModel(
    override val identity: BlockIdentity,
    val code: String,
    val language: String,
    val title: String? = null,
    val showLineNumbers: Boolean = true,
    val startLine: Int = 1,
    val highlightedLines: Set<Int> = emptySet(),
) : InternalRenderBlockModel()

data class MathBlockModel(override val identity: BlockIdentity, val latex: String) : InternalRenderBlockModel()

data class DiagramBlockModel(override val identity: BlockIdentity, val widget: BlockWidgetModel) : InternalRenderBlockModel()

/**
 * Entries form a flat list, and level gives the depth. The paint test expects a level-2 entry
 * indented two spaces past a level-1 entry.
 */
data class TocBlockModel(override val identity: BlockIdentity, val entries: List<Entry>) : InternalRenderBlockModel() {
    data class Entry(val level: Int, val text: String)
}

/**
 * children are nested block models. The paint test passes an empty title with type "tip" and
 * expects the label "Tip".
 */
data class AdmonitionBlockModel(
    override val identity: BlockIdentity,
    val type: String,
    val title: String,
    val children: List<InternalRenderBlockModel>,
) : InternalRenderBlockModel()

data class CustomContainerBlockModel(
    override val identity: BlockIdentity,
    val type: String,
    val title: String,
    val children: List<InternalRenderBlockModel>,
) : InternalRenderBlockModel()

/**
 * args is a plain string map. The paint test expects the tag name followed by key=value pairs.
 */
data class DirectiveBlockModel(
    override val identity: BlockIdentity,
    val tagName: String,
    val args: Map<String, String>,
) : InternalRenderBlockModel()

/**
 * Each tab item has its own identity, so tabs can be keyed apart from the block that holds them.
 */
data class TabBlockModel(override val identity: BlockIdentity, val items: List<Item>) : InternalRenderBlockModel() {
    data class Item(val identity: BlockIdentity, val title: String, val children: List<InternalRenderBlockModel>)
}

/**
 * columnAlignments is indexed by column. A header row is marked by its isHeader flag rather than
 * kept in a separate section.
 */
data class TableBlockModel(
    override val identity: BlockIdentity,
    val columnAlignments: List<Table.Alignment>,
    val rows: List<TableRowBlockModel>,
) : InternalRenderBlockModel()

data class TableRowBlockModel(val cells: List<TableCellBlockModel>, val isHeader: Boolean)

data class TableCellBlockModel(val inline: AnnotatedString)

/**
 * Each item is itself a list of blocks. startNumber is the first ordinal, so 3 paints the first
 * item as "3.".
 */
data class ListBlockModel(
    override val identity: BlockIdentity,
    val ordered: Boolean,
    val startNumber: Int,
    val items: List<List<InternalRenderBlockModel>>,
) : InternalRenderBlockModel()

/**
 * Each column is an independent list of blocks, painted side by side.
 */
data class ColumnsLayoutBlockModel(
    override val identity: BlockIdentity,
    val columns: List<List<InternalRenderBlockModel>>,
) : InternalRenderBlockModel()

/**
 * The term is styled inline text, while each definition is a full block that may nest further.
 */
data class DefinitionListBlockModel(override val identity: BlockIdentity, val items: List<Item>) : InternalRenderBlockModel() {
    data class Item(val term: AnnotatedString, val definitions: List<InternalRenderBlockModel>)
}

/**
 * label is the footnote's marker text, and children hold its body blocks.
 */
data class FootnoteDefinitionBlockModel(
    override val identity: BlockIdentity,
    val label: String,
    val children: List<InternalRenderBlockModel>,
) : InternalRenderBlockModel()

data class BibliographyDefinitionBlockModel(override val identity: BlockIdentity, val key: String, val text: String) :
    InternalRenderBlockModel()

data class FigureBlockModel(override val identity: BlockIdentity, val imagePath: String, val caption: String) :
    InternalRenderBlockModel()

data class HtmlBlockModel(override val identity: BlockIdentity, val html: String) : InternalRenderBlockModel()

/** A block drawn by a widget rather than by a block renderer. */
abstract class BlockWidgetModel

/**
 * Widget payloads repeat the source text of the block they draw. The code widget keeps only code,
 * language and title, not the numbering options of CodeBlockModel.
 */
data class CodeBlockWidgetModel(val code: String, val language: String, val title: String? = null) : BlockWidgetModel()
data class MathBlockWidgetModel(val latex: String) : BlockWidgetModel()
data class DiagramBlockWidgetModel(val language: String, val source: String) : BlockWidgetModel()
