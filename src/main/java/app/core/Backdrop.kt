/*
 * An optional image paired with an optional video that defaults to null.
 */
package app.core

data class Backdrop(val image: String?, val video: String? = null)
