/*
 * Models for home sections, installable apps and themes. ThemeManifest collects what a theme's
 * manifest declares: colours as ints keyed by name, drawables as typed entries keyed by name, and
 * preview paths.
 */
package com.welbera.dataprovider.models

data class Section(
    val id: Int,
    val name: String,
    val type: Int
)

data class SectionItem(
    val id: Int,
    val type: String,
    val title: String? = null,
    val description: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null
)

/**
 * Every field except id and name may be null, so callers must cope with an app that has no package
 * name or download URL.
 */
data class AppItem(
    val id: Int = 0,
    val name: String = "",
    val description: String? = null,
    val packageName: String? = null,
    val poster: String? = null,
    val backdropUrl: String? = null,
    val downloadUrl: String? = null
)

/**
 * Serializable, so a theme can be put into a Bundle. Its key is the id as text; for example, id 12
 * gives the folder "12".
 */
data class AppTheme(
    val id: Int,
    val name: String,
    val backgroundUrl: String,
    val thumbnailUrl: String,
    val description: String,
    val downloadUrl: String?
) : java.io.Serializable {
    /** The name of the theme's folder. */
    val key: String
        get() = id.toString()
}

/**
 * A theme as read from its manifest.xml: colours by name, drawables by name and preview images.
 */
class ThemeManifest {
    var name: String = ""
    var path: String = ""
    var version: String? = null
    var colors: HashMap<String, Int> = HashMap()
    var drawables: HashMap<String, DrawableItem> = HashMap()
    var previews: ArrayList<String> = ArrayList()

    data class DrawableItem(val type: Type, val value: String?) {
        enum class Type {
            IMAGE,
            COLOR,
            DEFAULT
        }
    }
}
