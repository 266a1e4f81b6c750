/*
 * Builds a paged-list differ from the viewer's listUpdateCallback and asyncPageConfig, with a
 * listener that resets the scroll.
 */
package com.welbera.epg

import androidx.paging.AsyncPagedListDiffer
import com.welbera.dataprovider.models.ChannelResult
import app.theme.log

internal class ListDifferProvider(private val viewer: EPGViewer): () -> AsyncPagedListDiffer<ChannelResult> {
    override fun invoke(): AsyncPagedListDiffer<ChannelResult> {
        return AsyncPagedListDiffer<ChannelResult>(
            viewer.listUpdateCallback,
            viewer.asyncPageConfig
        ).apply {
            // A null currentList makes the size check false, so only a non-null empty list resets
            // the scroll.
            addPagedListListener { _, currentList ->
                log("List Changed")
                // Go back to the start once the list has been emptied
                if (currentList?.size == 0) {
                    viewer.scrollTo(0, false)
                }
            }
        }
    }
}
