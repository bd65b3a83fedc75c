/*
 * Holds a process-wide image cache and a per-document prefetch index for the desktop painter.
 * Figures and the prefetcher both decode images through loadImage, so whichever reaches a path
 * first fills imageCache and the other reuses the result.
 */
package com.hrm.markdown.renderer.internal.compose

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.hrm.markdown.renderer.internal.core.model.FigureBlockModel
import com.hrm.markdown.renderer.internal.layout.engine.MarkdownLayoutSource
import com.hrm.markdown.renderer.internal.layout.model.LayoutFigureBlockModel
import com.hrm.markdown.renderer.internal.layout.model.LayoutRenderBlockModel
import org.jetbrains.skia.Image
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/** Desktop services of the painter: the prefetch progress per document and the figure image cache. */
internal object MarkdownPlatform {
    /**
     * Weak keys let a document's entry disappear once the document itself is no longer referenced;
     * WeakHashMap is not thread-safe, which is why each access is synchronized.
     */
    private val prefetchIndices = WeakHashMap<MarkdownLayoutSource, Int>()
    val imageCache = ConcurrentHashMap<String, ImageBitmap>()

    fun getCachedPrefetchIndex(document: MarkdownLayoutSource): Int? = synchronized(prefetchIndices) { prefetchIndices[document] }

    fun setCachedPrefetchIndex(document: MarkdownLayoutSource, index: Int) {
        synchronized(prefetchIndices) { prefetchIndices[document] = index }
    }

    /** Decodes the images of the figure blocks at [indices] into [imageCache]. */
    fun prefetchBlocks(document: MarkdownLayoutSource, indices: List<Int>, lastVisibleIndex: Int) {
        // getOrNull skips any index outside the block list.
        for (block in indices.mapNotNull { document.blocks.getOrNull(it) }) {
            // A figure may arrive either as a layout figure block or as a layout render block
            // wrapping a FigureBlockModel; any other block is ignored.
            val figure = (block as? LayoutFigureBlockModel)?.block ?: (block as? LayoutRenderBlockModel)?.block as? FigureBlockModel
            figure?.let { loadImage(it.imagePath) }
        }
    }

    /** The cached image of [path], decoded on first use; null when the file can't be read as an image. */
    fun loadImage(path: String): ImageBitmap? = imageCache[path]
        ?: runCatching { Image.makeFromEncoded(File(path).readBytes()).toComposeImageBitmap() }.getOrNull()
            ?.also { imageCache[path] = it }
}
