/*
 * Each call builds a new AsyncDifferConfig that diffs channel lists with ChannelDiffCallback.
 */
package com.welbera.epg

import androidx.recyclerview.widget.AsyncDifferConfig
import com.welbera.dataprovider.models.ChannelResult

internal object DiffConfigProvider : () -> AsyncDifferConfig<ChannelResult> {
    override fun invoke(): AsyncDifferConfig<ChannelResult> =
        AsyncDifferConfig.Builder(ChannelDiffCallback()).build()
}
