/*
 * Renders markdown tables in Compose from three inputs: a parsed Table node, a prebuilt
 * TableBlockModel, or a LayoutTableBlockModel whose sizes are already computed. Each entry point
 * wraps its grid in AutoTableViewport. The viewport reads the parent's width and gives a
 * horizontal scroll region at least that wide. Each entry point then emits cells row by row into
 * TableGridLayout. The grid's measure policy sizes columns from the children's min and max
 * intrinsic widths, or from fixed arrays, and then sizes rows from intrinsic heights at those
 * widths. It measures every cell with exact constraints and places them left to right, top to
 * bottom. The emitted child count must equal rowCount * columnCount, or measurement fails.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.hrm.markdown.parser.ast.Table
import com.hrm.markdown.parser.ast.TableBody
import com.hrm.markdown.parser.ast.TableCell
import com.hrm.markdown.parser.ast.TableHead
import com.hrm.markdown.parser.ast.TableRow
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.inline.InlineLayoutBlockText
import com.hrm.markdown.renderer.inline.rememberInlineModel
import com.hrm.markdown.renderer.internal.core.model.TableBlockModel
import com.hrm.markdown.renderer.internal.core.model.TableCellBlockModel
import com.hrm.markdown.renderer.internal.core.model.TableRowBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutTableBlockModel
import com.hrm.markdown.renderer.internal.layout.table.computeAutoTableColumnWidths
import com.hrm.markdown.renderer.internal.layout.table.computeTableRowHeights
import com.hrm.markdown.renderer.internal.layout.table.roundTableDimensionsPx
import com.hrm.markdown.renderer.internal.layout.table.tableTextAlign

// ══════════════════════════════════════════════════════════════════════════════
// Table renderer
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Renders a table using a custom [Layout] grid.
 * Reads column alignments, header/body rows, and cell content from the node.
 * Wide tables scroll horizontally.
 */
@Composable
fun TableRenderer(node: Table, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    // Header rows are appended before body rows, so the grid always shows the head first; the
    // Boolean only selects header styling.
    val allRows = mutableListOf<Pair<TableRow, Boolean>>() // row to isHeader

    // Only the first TableHead and the first TableBody are read, and only their TableRow children
    // become grid rows.
    val head = node.children.filterIsInstance<TableHead>().firstOrNull()
    head?.children?.filterIsInstance<TableRow>()?.forEach { allRows.add(it to true) }
    val body = node.children.filterIsInstance<TableBody>().firstOrNull()
    body?.children?.filterIsInstance<TableRow>()?.forEach { allRows.add(it to false) }

    // The column count is the largest of the alignment count, the widest row's cell count and 1.
    // For example, 2 alignments and a row with 3 cells gives 3 columns. A table with no rows still
    // gets 1 column, but it renders as 0x0 because rowCount is 0.
    val columnCount = maxOf(
        node.columnAlignments.size,
        allRows.maxOfOrNull {
            it.first.children.filterIsInstance<TableCell>().size
        } ?: 1,
        1,
    )

    // The lambda receives the viewport width in pixels, or null when it is unbounded, and passes
    // it on as the target for automatic column sizing.
    AutoTableViewport(
        modifier = modifier,
    ) { availableWidthPx ->
        TableLayout(
            allRows = allRows,
            alignments = node.columnAlignments,
            columnCount = columnCount,
            availableWidthPx = availableWidthPx,
            modifier = Modifier.border(1.dp, theme.tableBorderColor),
        )
    }
}

@Composable
private fun AutoTableViewport(
    modifier: Modifier,
    content: @Composable (availableWidthPx: Int?) -> Unit,
) {
    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
    ) {
        // maxWidth is infinite when the parent does not bound width, such as inside another
        // horizontal scroll, so no width target exists in that case.
        val availableWidthPx = if (maxWidth.value.isFinite()) {
            with(density) { maxWidth.roundToPx() }
        } else {
            null
        }
        // A minimum width, not a fixed one: the scrolled content is at least as wide as the
        // viewport, while a wider grid extends past it and scrolls.
        val availableWidthModifier = availableWidthPx?.let { px ->
            Modifier.widthIn(min = with(density) { px.toDp() })
        } ?: Modifier

        // TopStart keeps a grid narrower than the viewport pinned to the left edge of the scroll
        // content.
        Box(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .then(availableWidthModifier),
            contentAlignment = Alignment.TopStart,
        ) {
            content(availableWidthPx)
        }
    }
}

@Composable
private fun TableLayout(
    allRows: List<Pair<TableRow, Boolean>>,
    alignments: List<Table.Alignment>,
    columnCount: Int,
    availableWidthPx: Int?,
    modifier: Modifier = Modifier,
) {
    val theme = LocalMarkdownTheme.current

    TableGridLayout(
        rowCount = allRows.size,
        columnCount = columnCount,
        availableWidthPx = availableWidthPx,
        modifier = modifier,
    ) {
        // Exactly columnCount cells are emitted per row, in row-major order, which
        // TableGridLayout's child-count check requires. Positions past a short row's last cell get
        // a null cell.
        for ((row, isHeader) in allRows) {
            val cells = row.children.filterIsInstance<TableCell>()

            for (colIdx in 0 until columnCount) {
                val cell = cells.getOrNull(colIdx)
                // Columns beyond the alignment list fall back to NONE.
                val alignment = if (colIdx < alignments.size) {
                    alignments[colIdx]
                } else {
                    Table.Alignment.NONE
                }

                // Every cell gets a 0.5.dp border, and the grid itself gets a 1.dp border from the
                // caller, which together draw the cell lines.
                val cellParentModifier = Modifier.border(0.5.dp, theme.tableBorderColor)
                // The background comes before the padding in the chain, so the header fill also
                // covers the padded area.
                val cellModifier = if (isHeader) {
                    cellParentModifier
                        .background(theme.tableHeaderBackground)
                        .padding(theme.tableCellPadding)
                } else {
                    cellParentModifier.padding(theme.tableCellPadding)
                }

                TableCellRenderer(
                    cell = cell,
                    alignment = alignment,
                    isHeader = isHeader,
                    modifier = cellModifier,
                )
            }
        }
    }
}

@Composable
private fun TableCellRenderer(
    cell: TableCell?,
    alignment: Table.Alignment,
    isHeader: Boolean,
    modifier: Modifier = Modifier,
) {
    val theme = LocalMarkdownTheme.current
    val textAlign = tableTextAlign(alignment)
    val style = if (isHeader) {
        theme.bodyStyle.copy(
            fontWeight = FontWeight.Bold,
            textAlign = textAlign,
        )
    } else {
        theme.bodyStyle.copy(textAlign = textAlign)
    }

    // A missing cell still emits one empty Box, with the same border and padding, so the child
    // count and grid positions stay aligned.
    if (cell == null) {
        Box(modifier = modifier)
        return
    }

    // The cell's inline content is turned into a remembered model and drawn with the
    // alignment-aware style inside a vertically centered Box.
    val model = cell.rememberInlineModel()
    Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
        InlineLayoutBlockText(model = model, style = style)
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Table block (model-based)
// ══════════════════════════════════════════════════════════════════════════════

/**
 * Renders a table from a pre-built [TableBlockModel].
 */
@Composable
fun RenderTableBlockModel(model: TableBlockModel, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    // The same column-count rule as for the AST path, applied to the model's rows.
    val columnCount = maxOf(
        model.columnAlignments.size,
        model.rows.maxOfOrNull { it.cells.size } ?: 1,
        1,
    )

    AutoTableViewport(
        modifier = modifier,
    ) { availableWidthPx ->
        TableBlockModelLayout(
            rows = model.rows,
            alignments = model.columnAlignments,
            columnCount = columnCount,
            availableWidthPx = availableWidthPx,
            modifier = Modifier.border(1.dp, theme.tableBorderColor),
        )
    }
}

/**
 * Renders a table from a manual layout model with precomputed column widths and row heights.
 */
@Composable
fun RenderTableLayoutBlockModel(model: LayoutTableBlockModel, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    // Column widths and row heights come from the model and are rounded to whole pixels, so no
    // intrinsic measurement runs for this path.
    val columnWidthsPx = model.columnWidths.roundTableDimensionsPx()
    val rowHeightsPx = model.rows.map { it.frame.height }.roundTableDimensionsPx()

    AutoTableViewport(
        modifier = modifier,
    ) { _ ->
        TableGridLayout(
            rowCount = model.rows.size,
            columnCount = columnWidthsPx.size,
            availableWidthPx = null,
            fixedColumnWidthsPx = columnWidthsPx,
            fixedRowHeightsPx = rowHeightsPx,
            modifier = Modifier.border(1.dp, theme.tableBorderColor),
        ) {
            for (row in model.rows) {
                for (cell in row.cells) {
                    // The stored ordinal is mapped back to a Table.Alignment. An ordinal outside
                    // the entries list, such as -1, becomes NONE.
                    val alignment = Table.Alignment.entries
                        .getOrElse(cell.alignmentOrdinal) { Table.Alignment.NONE }
                    val cellParentModifier = Modifier.border(0.5.dp, theme.tableBorderColor)
                    val cellModifier = if (cell.isHeader) {
                        cellParentModifier
                            .background(theme.tableHeaderBackground)
                            .padding(theme.tableCellPadding)
                    } else {
                        cellParentModifier.padding(theme.tableCellPadding)
                    }
                    TableBlockModelCellRenderer(
                        cell = cell.cell,
                        alignment = alignment,
                        isHeader = cell.isHeader,
                        modifier = cellModifier,
                    )
                }
            }
        }
    }
}

@Composable
private fun TableBlockModelLayout(
    rows: List<TableRowBlockModel>,
    alignments: List<Table.Alignment>,
    columnCount: Int,
    availableWidthPx: Int?,
    modifier: Modifier = Modifier,
) {
    val theme = LocalMarkdownTheme.current

    TableGridLayout(
        rowCount = rows.size,
        columnCount = columnCount,
        availableWidthPx = availableWidthPx,
        modifier = modifier,
    ) {
        for (row in rows) {
            for (colIdx in 0 until columnCount) {
                // As in the AST path, each row is padded to columnCount with null cells, and extra
                // alignments are ignored.
                val cell = row.cells.getOrNull(colIdx)
                val alignment = if (colIdx < alignments.size) alignments[colIdx]
                else Table.Alignment.NONE

                val cellParentModifier = Modifier.border(0.5.dp, theme.tableBorderColor)
                val cellModifier = if (row.isHeader) {
                    cellParentModifier
                        .background(theme.tableHeaderBackground)
                        .padding(theme.tableCellPadding)
                } else {
                    cellParentModifier.padding(theme.tableCellPadding)
                }

                TableBlockModelCellRenderer(
                    cell = cell,
                    alignment = alignment,
                    isHeader = row.isHeader,
                    modifier = cellModifier,
                )
            }
        }
    }
}

/**
 * Lays out `rowCount * columnCount` children row by row in a grid. Column widths and row
 * heights come from the children's intrinsics unless fixed sizes are given.
 */
@Composable
fun TableGridLayout(
    rowCount: Int,
    columnCount: Int,
    availableWidthPx: Int?,
    fixedColumnWidthsPx: IntArray? = null,
    fixedRowHeightsPx: IntArray? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The policy is recreated when any key changes. IntArray keys compare by reference, so a new
    // array with equal contents also counts as a change.
    val measurePolicy = remember(rowCount, columnCount, availableWidthPx, fixedColumnWidthsPx, fixedRowHeightsPx) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // An empty grid reports 0x0 and measures none of its children.
                if (rowCount == 0 || columnCount == 0) {
                    return layout(0, 0) {}
                }
                // A mismatch between the emitted children and rowCount * columnCount throws
                // IllegalStateException instead of placing cells in the wrong slots.
                check(measurables.size == rowCount * columnCount) {
                    "Table grid expected ${rowCount * columnCount} cells, got ${measurables.size}"
                }
                // Fixed widths are used as given once their length matches columnCount; otherwise
                // widths are derived from the children.
                val columnWidthsPx = fixedColumnWidthsPx?.also {
                    check(it.size == columnCount) {
                        "Table grid expected $columnCount fixed column widths, got ${it.size}"
                    }
                } ?: run {
                    val minContentWidths = MutableList(columnCount) { 0f }
                    val maxContentWidths = MutableList(columnCount) { 0f }
                    // Children are row-major, so index % columnCount is the column. Each column
                    // keeps the largest min and max intrinsic width among its cells. For example,
                    // cells (min 40, max 120) and (min 60, max 90) give a column min of 60 and a
                    // max of 120.
                    measurables.forEachIndexed { index, measurable ->
                        val col = index % columnCount
                        val minIntrinsicWidth = measurable.minIntrinsicWidth(Int.MAX_VALUE)
                        val maxIntrinsicWidth = measurable.maxIntrinsicWidth(Int.MAX_VALUE)
                        minContentWidths[col] = maxOf(minContentWidths[col], minIntrinsicWidth.toFloat())
                        maxContentWidths[col] = maxOf(maxContentWidths[col], maxIntrinsicWidth.toFloat())
                    }
                    // The per-column bounds and the optional viewport width go to the auto-width
                    // routine, and the result is rounded to integer pixels.
                    computeColumnWidthsPx(minContentWidths, maxContentWidths, availableWidthPx)
                }
                val rowHeightsPx = fixedRowHeightsPx?.also {
                    check(it.size == rowCount) {
                        "Table grid expected $rowCount fixed row heights, got ${it.size}"
                    }
                } ?: run {
                    // Each cell's height is its min intrinsic height at its final column width, so
                    // wrapped text counts in full; computeTableRowHeights folds these into one
                    // height per row.
                    val intrinsicCellHeights = IntArray(measurables.size) { index ->
                        val columnWidth = columnWidthsPx[index % columnCount]
                        measurables[index].minIntrinsicHeight(columnWidth)
                    }
                    computeTableRowHeights(intrinsicCellHeights, columnCount)
                }
                // Every cell is measured with the exact width of its column and the exact height
                // of its row, so cells in a row match and borders line up.
                val placeables = Array(measurables.size) { index ->
                    val col = index % columnCount
                    val row = index / columnCount
                    val width = columnWidthsPx[col]
                    measurables[index].measure(
                        Constraints(
                            minWidth = width,
                            maxWidth = width,
                            minHeight = rowHeightsPx[row],
                            maxHeight = rowHeightsPx[row],
                        ),
                    )
                }
                // The grid's size is the sum of the column widths and the sum of the row heights;
                // the incoming constraints are not applied to it.
                val totalWidth = columnWidthsPx.sum()
                val totalHeight = rowHeightsPx.sum()
                // x restarts at 0 for each row and advances by each column's width, while y
                // advances by each row's height. For example, widths [50, 80] and height [30]
                // place the cells at (0,0) and (50,0) in a 130x30 grid.
                return layout(totalWidth, totalHeight) {
                    var y = 0
                    repeat(rowCount) { row ->
                        var x = 0
                        repeat(columnCount) { col ->
                            placeables[row * columnCount + col].place(x, y)
                            x += columnWidthsPx[col]
                        }
                        y += rowHeightsPx[row]
                    }
                }
            }
        }
    }

    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

@Composable
private fun TableBlockModelCellRenderer(
    cell: TableCellBlockModel?,
    alignment: Table.Alignment,
    isHeader: Boolean,
    modifier: Modifier = Modifier,
) {
    val theme = LocalMarkdownTheme.current
    val textAlign = tableTextAlign(alignment)
    val style = if (isHeader) {
        theme.bodyStyle.copy(fontWeight = FontWeight.Bold, textAlign = textAlign)
    } else {
        theme.bodyStyle.copy(textAlign = textAlign)
    }

    if (cell == null) {
        Box(modifier = modifier)
        return
    }

    // The cell's prebuilt inline model is drawn directly; unlike the AST path, nothing is
    // remembered here.
    Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
        InlineLayoutBlockText(model = cell.inline, style = style)
    }
}

/**
 * Bridges float intrinsic widths to integer pixel widths. A null availableWidthPx passes through
 * as a null target width.
 */
private fun computeColumnWidthsPx(
    minContentWidths: List<Float>,
    maxContentWidths: List<Float>,
    availableWidthPx: Int?,
): IntArray {
    return computeAutoTableColumnWidths(
        minIntrinsicWidths = minContentWidths,
        maxIntrinsicWidths = maxContentWidths,
        availableWidth = availableWidthPx?.toFloat(),
    ).roundTableDimensionsPx()
}
