package com.hrm.markdown.renderer

import com.hrm.markdown.parser.ast.Document
import com.hrm.markdown.runtime.MarkdownSourceMap

/**
 * A streaming parse snapshot holding the parsed [document] together with its [sourceMap].
 */
public data class StreamingMarkdownSnapshot(
    public val document: Document,
    public val sourceMap: MarkdownSourceMap,
)
