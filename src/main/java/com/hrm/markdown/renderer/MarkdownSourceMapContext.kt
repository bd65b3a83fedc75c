package com.hrm.markdown.renderer

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

import com.hrm.markdown.runtime.MarkdownSourceMap

/**
 * Composition local exposing the active [MarkdownSourceMap].
 *
 * Defaults to [MarkdownSourceMap.Identity].
 */
internal val LocalMarkdownSourceMap: ProvidableCompositionLocal<MarkdownSourceMap> =
    compositionLocalOf { MarkdownSourceMap.Identity }
