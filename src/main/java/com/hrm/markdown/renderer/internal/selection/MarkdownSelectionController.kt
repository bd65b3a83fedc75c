/*
 * Tracks which blocks a long press has selected and the latest text laid out for each block.
 * Selected ids sit in a snapshot state list, so reads during drawing react to toggles. Text sits
 * in an ordinary map filled by registerTextLayout. The controller comes from a composition local,
 * and the modifier changes nothing when it is null.
 */
package com.hrm.markdown.renderer.internal.selection

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRect

/** Blocks selected by a long press, and the text of the inline blocks laid out while selecting. */
internal class MarkdownSelectionController {
    private val selectedIds = mutableStateListOf<Long>()
    private val texts = mutableMapOf<Long, String>()

    val hasSelection: Boolean get() = selectedIds.isNotEmpty()

    fun isSelected(stableId: Long): Boolean = stableId in selectedIds

    fun toggle(stableId: Long) {
        // remove returns false when the id is absent, so one call either adds or removes, and an
        // id never appears twice.
        if (!selectedIds.remove(stableId)) selectedIds.add(stableId)
    }

    fun registerTextLayout(stableId: Long, placements: List<LayoutRect>, result: TextLayoutResult) {
        texts[stableId] = result.layoutInput.text.text
    }

    /** The selected blocks' text, in selection order, one block a line. */
    fun selectedText(): String = selectedIds.mapNotNull { texts[it] }.joinToString("\n")
}

internal val LocalMarkdownSelectionController = compositionLocalOf<MarkdownSelectionController?> { null }

private val SelectionTint = Color(0x400969DA)

/** A long press toggles [block] in the selection; a selected block is drawn tinted. */
internal fun Modifier.selectableBlock(block: InternalLayoutBlockModel, controller: MarkdownSelectionController?): Modifier {
    if (controller == null) return this
    val stableId = block.identity.stableId
    return pointerInput(controller, stableId) { detectTapGestures(onLongPress = { controller.toggle(stableId) }) }
        .drawWithContent {
            drawContent()
            // The tint is drawn after the content, so it lies over the block. Reading isSelected
            // here redraws the block on each toggle.
            if (controller.isSelected(stableId)) drawRect(SelectionTint)
        }
}
