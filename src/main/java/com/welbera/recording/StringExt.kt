package com.welbera.recording

import android.util.Log

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun String.logd(tag: String) {
    // Logs only in debug builds.
    if (BuildConfig.DEBUG) Log.d(tag, this)
}

/**
 * A string counts as a URL exactly when OkHttp parses it as an HTTP or HTTPS URL.
 */
val String.isValidUrl: Boolean
    get() = toHttpUrlOrNull() != null
