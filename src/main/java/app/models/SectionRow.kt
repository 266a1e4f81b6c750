package app.models

import androidx.recyclerview.widget.RecyclerView

/** A home row: the section's id and title, and its items' adapter. */
class SectionRow(val id: Int, val title: String, val adapter: RecyclerView.Adapter<*>)
