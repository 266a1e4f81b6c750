package com.welbera.recording

import android.util.Log

import se.v_2

fun String.logd(tag: String) {
    // Logs only in debug builds.
    if (BuildConfig.DEBUG) Log.d(tag, this)
}

/**
 * A string counts as a URL exactly when v_2.l.f returns non-null for it.
 */
val String.isValidUrl: Boolean
    get() = v_2.l.f(this) != null
