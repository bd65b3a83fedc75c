// Stand-in for a diagram engine, which no registry serves for the JVM: a diagram shows its source
// in the code box, titled with its language.
package com.hrm.markdown.renderer.block

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.hrm.markdown.renderer.internal.core.model.DiagramBlockWidgetModel

/**
 * Reuses the fenced code box with no title, so the header shows the diagram's language (or nothing
 * when the language is empty), with no line numbers or highlighted lines.
 */
@Composable
fun RenderDiagramBlockWidgetModel(model: DiagramBlockWidgetModel, modifier: Modifier = Modifier) {
    FencedCodeBlockRenderer(
        code = model.source,
        language = model.language,
        title = null,
        showLineNumbers = false,
        startLine = 1,
        highlightedLines = emptySet(),
        modifier = modifier,
    )
}
