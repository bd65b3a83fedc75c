/*
 * Renders a figure as a centred image above an italic grey caption; the layout-model variant
 * unwraps to the same renderer. Images come from MarkdownPlatform.loadImage, which shares its
 * cache with the prefetcher, so an image decoded ahead of scrolling is reused here.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.hrm.markdown.renderer.LocalMarkdownTheme
import com.hrm.markdown.renderer.internal.compose.MarkdownPlatform
import com.hrm.markdown.renderer.internal.core.model.FigureBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutFigureBlockModel

/** The image at the figure's local path with its caption below; an unreadable path shows a placeholder box. */
@Composable
fun RenderFigureBlockModel(model: FigureBlockModel, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    // Looked up again only when imagePath changes, so a failed load keeps the placeholder for that
    // path.
    val image = remember(model.imagePath) { MarkdownPlatform.loadImage(model.imagePath) }
    // Image and caption are separated by half the block spacing, which is 6dp with the default
    // 12dp.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(theme.blockSpacing / 2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (image != null) {
            Image(bitmap = image, contentDescription = model.caption)
        } else {
            // A fixed 160×90dp box takes the image's place so the caption still shows.
            Box(modifier = Modifier.size(160.dp, 90.dp).background(theme.codeBlockTitleBackground).border(1.dp, theme.tableBorderColor))
        }
        Text(text = model.caption, style = theme.bodyStyle.copy(color = Color.Gray, fontStyle = FontStyle.Italic))
    }
}

@Composable
fun RenderFigureLayoutBlockModel(block: LayoutFigureBlockModel, modifier: Modifier = Modifier) =
    RenderFigureBlockModel(block.block, modifier)
