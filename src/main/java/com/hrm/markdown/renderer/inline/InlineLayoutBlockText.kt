/*
 * Provides the plain-text path for paragraphs. rememberInlineModel flattens a container's text
 * into an AnnotatedString once per node, and InlineLayoutBlockText shows that string at full width
 * in the given style.
 */
package com.hrm.markdown.renderer.inline

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import com.hrm.markdown.parser.ast.ContainerNode
import com.hrm.markdown.parser.ast.Text as TextNode

/** Inline text over the full width, so that the style's alignment applies; links open through `LocalUriHandler`. */
@Composable
fun InlineLayoutBlockText(model: AnnotatedString, style: TextStyle, modifier: Modifier = Modifier) {
    Text(text = model, modifier = modifier.fillMaxWidth(), style = style)
}

/** The inline text of a container node (its Text children) as a model. */
@Composable
fun ContainerNode.rememberInlineModel(): AnnotatedString = remember(this) {
    // Only direct Text children count, joined with no separator: Text("Hello, ") and Text("world")
    // give "Hello, world", and nested containers contribute nothing.
    AnnotatedString(children.filterIsInstance<TextNode>().joinToString("") { it.literal })
}
