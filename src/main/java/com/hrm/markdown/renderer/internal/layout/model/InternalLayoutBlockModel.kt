/*
 * Describes the output of the layout pass as a sealed tree of blocks that the painter dispatches
 * on. Each block reuses the BlockIdentity of the block it came from. Generic blocks wrap a render
 * model together with bounds and laid-out children. Lists, tables, tabs, columns, definition lists
 * and footnotes get their own kinds, whose children are again layout blocks, so nesting recurses
 * through this hierarchy instead of through the render models. Figures, tables of contents and
 * bibliography entries just carry their render model.
 */
package com.hrm.markdown.renderer.internal.layout.model

import androidx.compose.ui.text.AnnotatedString
import com.hrm.markdown.renderer.internal.core.model.BibliographyDefinitionBlockModel
import com.hrm.markdown.renderer.internal.core.model.BlockIdentity
import com.hrm.markdown.renderer.internal.core.model.BlockWidgetModel
import com.hrm.markdown.renderer.internal.core.model.FigureBlockModel
import com.hrm.markdown.renderer.internal.core.model.InternalRenderBlockModel
import com.hrm.markdown.renderer.internal.core.model.TableCellBlockModel
import com.hrm.markdown.renderer.internal.core.model.TocBlockModel

/**
 * Floats for position and size. PaintInlineLayoutContent fills these from line metrics, relative
 * to the text's origin.
 */
data class LayoutRect(val x: Float, val y: Float, val width: Float, val height: Float)

/** A block placed by the layout pass, ready to paint. */
sealed class InternalLayoutBlockModel {
    abstract val identity: BlockIdentity
}

/**
 * children are layout blocks painted inside the wrapped block. The example builder gives this
 * block the wrapped block's own identity.
 */
data class LayoutRenderBlockModel(
    override val identity: BlockIdentity,
    val bounds: LayoutRect,
    val contentBounds: LayoutRect,
    val block: InternalRenderBlockModel,
    val children: List<InternalLayoutBlockModel> = emptyList(),
) : InternalLayoutBlockModel()

/** Inline text; a [headingLevel] of 1 to 6 paints it as a heading. */
data class LayoutInlineBlockModel(
    override val identity: BlockIdentity,
    val inline: AnnotatedString,
    val headingLevel: Int = 0,
    val showDivider: Boolean = false,
) : InternalLayoutBlockModel()

/**
 * columnWidths holds one width per column. Each Row carries its own frame. Cell stores alignment
 * as an ordinal of Table.Alignment rather than as the enum.
 */
data class LayoutTableBlockModel(
    override val identity: BlockIdentity,
    val columnWidths: List<Float>,
    val rows: List<Row>,
) : InternalLayoutBlockModel() {
    data class Row(val frame: LayoutRect, val cells: List<Cell>)
    data class Cell(val alignmentOrdinal: Int, val isHeader: Boolean, val cell: TableCellBlockModel)
}

data class LayoutTabBlockModel(override val identity: BlockIdentity, val tabs: List<Tab>) : InternalLayoutBlockModel() {
    data class Tab(val identity: BlockIdentity, val title: String, val children: List<InternalLayoutBlockModel>)
}

/**
 * block is optional, so a widget can be laid out without the render model it came from.
 */
data class LayoutWidgetBlockModel(
    override val identity: BlockIdentity,
    val widget: BlockWidgetModel,
    val block: InternalRenderBlockModel? = null,
) : InternalLayoutBlockModel()

data class LayoutFigureBlockModel(override val identity: BlockIdentity, val block: FigureBlockModel) :
    InternalLayoutBlockModel()

data class LayoutTocBlockModel(override val identity: BlockIdentity, val block: TocBlockModel) : InternalLayoutBlockModel()

data class LayoutBibliographyBlockModel(override val identity: BlockIdentity, val block: BibliographyDefinitionBlockModel) :
    InternalLayoutBlockModel()

data class LayoutListBlockModel(
    override val identity: BlockIdentity,
    val ordered: Boolean,
    val startNumber: Int,
    val items: List<List<InternalLayoutBlockModel>>,
) : InternalLayoutBlockModel()

data class LayoutColumnsBlockModel(
    override val identity: BlockIdentity,
    val columns: List<List<InternalLayoutBlockModel>>,
) : InternalLayoutBlockModel()

data class LayoutDefinitionListBlockModel(override val identity: BlockIdentity, val items: List<Item>) :
    InternalLayoutBlockModel() {
    data class Item(val term: InternalLayoutBlockModel, val definitions: List<InternalLayoutBlockModel>)
}

/**
 * inline is optional text shown with the label, and children may be empty.
 */
data class LayoutFootnoteBlockModel(
    override val identity: BlockIdentity,
    val label: String,
    val inline: LayoutInlineBlockModel?,
    val children: List<InternalLayoutBlockModel>,
) : InternalLayoutBlockModel()
