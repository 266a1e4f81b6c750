/*
 * Two small enums: whether the view is normal or fullscreen, and which way a channel switch goes.
 */
package com.welbera.androidiptv.main

enum class ViewMode {
    NORMAL,
    FULLSCREEN
}

enum class ChannelSwitchDirection {
    NEXT,
    PREVIOUS
}
