package app.menu

/** An entry of a menu dialog; with [items] it opens a submenu. */
open class MenuItem(val id: Int, val title: String, val items: List<MenuItem>? = null)

/** A choice inside a submenu. */
class OptionItem(id: Int, title: String) : MenuItem(id, title)
