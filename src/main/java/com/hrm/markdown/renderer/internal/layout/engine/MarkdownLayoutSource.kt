package com.hrm.markdown.renderer.internal.layout.engine

import com.hrm.markdown.renderer.internal.layout.model.InternalLayoutBlockModel

/** A laid-out document: the blocks that the start paints. Compared by identity. */
class MarkdownLayoutSource(val blocks: List<InternalLayoutBlockModel>)
