package app.section

/** A home section: its id and title. */
data class SectionInfo(val id: Int, val name: String)
