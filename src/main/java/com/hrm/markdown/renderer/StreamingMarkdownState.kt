package com.hrm.markdown.renderer

import com.hrm.markdown.parser.ast.Document
import com.hrm.markdown.runtime.MarkdownSourceMap

/** Streaming parse state: the document state and its source map. */
internal data class StreamingMarkdownState(
    val documentState: StreamingDocumentState<Document> = StreamingDocumentState(),
    val sourceMap: MarkdownSourceMap = MarkdownSourceMap.Identity,
)
