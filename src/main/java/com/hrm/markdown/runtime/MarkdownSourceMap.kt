/*
 * Declares no members, so Identity needs no overrides.
 */
package com.hrm.markdown.runtime

/** Maps positions in a streamed document back to its source; [Identity] maps each to itself. */
interface MarkdownSourceMap {
    object Identity : MarkdownSourceMap
}
