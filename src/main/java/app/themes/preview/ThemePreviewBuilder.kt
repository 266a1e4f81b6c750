/*
 * Builds a preview dialog for a theme, then applies the configuration block.
 */
package app.themes.preview

import com.welbera.dataprovider.models.AppTheme

fun create(theme: AppTheme, init: ThemePreviewDialog.() -> Unit): ThemePreviewDialog {
    return ThemePreviewDialog(theme).apply(init)
}
