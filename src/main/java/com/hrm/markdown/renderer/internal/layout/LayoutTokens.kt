/*
 * Each spacing is a fixed Dp constant. Changing one moves every renderer that reads it, with no
 * per-theme override here.
 */
package com.hrm.markdown.renderer.internal.layout

import androidx.compose.ui.unit.dp

/** Spacing shared by the block renderers. */
object LayoutTokens {
    val containerContentSpacing = 8.dp
    val containerStartPadding = 16.dp
    val containerEndPadding = 12.dp
    val containerVerticalPadding = 12.dp
    val tabTitleHorizontalPadding = 12.dp
    val tabTitleVerticalPadding = 8.dp
    val tabContentPadding = 12.dp
    val headingDividerSpacing = 6.dp
}
