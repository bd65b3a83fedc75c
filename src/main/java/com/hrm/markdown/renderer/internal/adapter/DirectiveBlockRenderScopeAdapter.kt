/*
 * Lets code in this module build a DirectiveBlockRenderScope, whose constructor is internal, by
 * passing the tag, args and content straight through.
 */
package com.hrm.markdown.renderer.internal.adapter

import androidx.compose.runtime.Composable
import com.hrm.markdown.renderer.DirectiveBlockRenderScope

internal fun createDirectiveBlockRenderScope(
    tagName: String,
    args: Map<String, String>,
    content: (@Composable () -> Unit)?,
): DirectiveBlockRenderScope = DirectiveBlockRenderScope(tagName, args, content)
