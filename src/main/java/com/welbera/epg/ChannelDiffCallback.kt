/*
 * Treats two channels as the same row when their ids match, and as unchanged only when they are
 * fully equal.
 */
package com.welbera.epg

import androidx.recyclerview.widget.DiffUtil
import com.welbera.dataprovider.models.ChannelResult

class ChannelDiffCallback : DiffUtil.ItemCallback<ChannelResult>() {
    override fun areContentsTheSame(oldItem: ChannelResult, newItem: ChannelResult) = oldItem == newItem

    override fun areItemsTheSame(oldItem: ChannelResult, newItem: ChannelResult) =
        oldItem.id == newItem.id
}
