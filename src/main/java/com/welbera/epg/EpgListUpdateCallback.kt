/*
 * Responds to list diffs on the EPG viewer: insertions and changes are logged, then scrollTo is
 * called with the viewer's pages and false, while removals and moves are ignored.
 */
package com.welbera.epg

import androidx.recyclerview.widget.ListUpdateCallback
import app.theme.log

class EpgListUpdateCallback(private val epgViewer: EPGViewer): ListUpdateCallback {
    /**
     * The position is not used here; only the count is logged.
     */
    override fun onInserted(position: Int, count: Int) {
        log("New Items Inserted : Count $count")
        epgViewer.scrollTo(epgViewer.pages, false)
    }
    override fun onChanged(position: Int, count: Int, payload: Any?) {
        log("Items Changed Position $position Count $count")
        epgViewer.scrollTo(epgViewer.pages, false)
    }
    override fun onRemoved(position: Int, count: Int) {}
    override fun onMoved(fromPosition: Int, toPosition: Int) {}
}
