/*
 * Pure helpers that size and align table columns. They take and return plain numbers and hold no
 * state.
 */
package com.hrm.markdown.renderer.internal.layout.table

import androidx.compose.ui.text.style.TextAlign
import com.hrm.markdown.parser.ast.Table
import kotlin.math.ceil

/**
 * Column widths for a table: the max content widths when they fit (or no width is known), the min
 * widths when even those don't fit (the table then scrolls), else each min plus a share of the free
 * width in proportion to how much the column can grow.
 */
fun computeAutoTableColumnWidths(
    minIntrinsicWidths: List<Float>,
    maxIntrinsicWidths: List<Float>,
    availableWidth: Float?,
): List<Float> {
    val minTotal = minIntrinsicWidths.sum()
    val maxTotal = maxIntrinsicWidths.sum()
    // The last branch runs only when minTotal < availableWidth < maxTotal, so the divisor is
    // positive. For example, mins [40, 60], maxes [100, 200] and width 200 give [70, 130], which
    // sums to 200.
    return when {
        availableWidth == null || maxTotal <= availableWidth -> maxIntrinsicWidths
        availableWidth <= minTotal -> minIntrinsicWidths
        else -> minIntrinsicWidths.mapIndexed { col, min ->
            min + (availableWidth - minTotal) * (maxIntrinsicWidths[col] - min) / (maxTotal - minTotal)
        }
    }
}

/** Each row's height is its tallest cell; [cellHeights] is row-major. */
fun computeTableRowHeights(cellHeights: IntArray, columnCount: Int): IntArray =
    IntArray(cellHeights.size / columnCount) { row ->
        (0 until columnCount).maxOf { col -> cellHeights[row * columnCount + col] }
    }

/** Rounds up, so that text never clips. */
fun List<Float>.roundTableDimensionsPx(): IntArray = IntArray(size) { ceil(this[it]).toInt() }

fun tableTextAlign(alignment: Table.Alignment): TextAlign = when (alignment) {
    // NONE aligns the same as LEFT, at the start of the layout direction.
    Table.Alignment.NONE, Table.Alignment.LEFT -> TextAlign.Start
    Table.Alignment.CENTER -> TextAlign.Center
    Table.Alignment.RIGHT -> TextAlign.End
}
