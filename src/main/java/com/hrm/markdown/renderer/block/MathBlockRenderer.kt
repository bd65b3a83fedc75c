/*
 * Turns a LaTeX string into a bitmap: jlatexmath paints it through AWT into an ARGB image, which
 * is then converted for Compose. When any of that fails, the raw source is shown instead.
 */
package com.hrm.markdown.renderer.block

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import com.hrm.markdown.renderer.LocalMarkdownTheme
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula
import java.awt.image.BufferedImage

/** A display formula drawn by jlatexmath, centred; a formula it cannot parse shows its source. */
@Composable
fun MathBlockRenderer(latex: String, modifier: Modifier = Modifier) {
    val theme = LocalMarkdownTheme.current
    // The font size is in pixels: 20 times the screen density, so 40px on a 2x display.
    val size = LocalDensity.current.density * 20f
    val color = theme.bodyStyle.color
    // The formula is rendered again only when the formula text, the pixel size or the text colour
    // changes.
    val image = remember(latex, size, color) {
        // Any exception while parsing or painting yields null, which selects the monospace source
        // fallback.
        runCatching {
            val icon = TeXFormula(latex).createTeXIcon(TeXConstants.STYLE_DISPLAY, size)
            // Passing true as the hasAlpha flag keeps the alpha channel of the ARGB int.
            icon.setForeground(java.awt.Color(color.toArgb(), true))
            val bitmap = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
            val graphics = bitmap.createGraphics()
            icon.paintIcon(null, graphics, 0, 0)
            // Releases the AWT graphics context once painting is done.
            graphics.dispose()
            bitmap.toComposeImageBitmap()
        }.getOrNull()
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (image != null) {
            Image(bitmap = image, contentDescription = latex)
        } else {
            Text(text = latex, style = theme.bodyStyle.copy(fontFamily = FontFamily.Monospace))
        }
    }
}
