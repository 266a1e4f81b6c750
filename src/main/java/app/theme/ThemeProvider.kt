/*
 * A single-method interface, so a lambda can supply the manifest.
 */
package app.theme

import com.welbera.dataprovider.models.ThemeManifest

/** Gives the theme in use: its manifest, or none. */
fun interface ThemeProvider {
    fun themeManifest(): ThemeManifest?
}
