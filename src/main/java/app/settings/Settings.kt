/*
 * Plain setting values: the decoder choice, the guide text size in sp, the clock pattern, and the
 * notification to show.
 */
package app.settings

enum class Decoder {
    HARDWARE,
    SOFTWARE
}

/** The guide's event text size, in sp. */
enum class GuideTextSize(val value: Int) {
    Small(12),
    Normal(14),
    Large(16)
}

enum class TimeFormat(val pattern: String) {
    /**
     * hh with a gives a 12-hour clock with AM/PM; HH gives hours 0 to 23.
     */
    TWELVE("hh:mm a"),
    TWENTY_FOUR("HH:mm")
}

/** A notification to show: pushed over MQTT (its topic as [topic]) or from a home section. */
data class NotificationEvent(
    val topic: String,
    val title: String?,
    val message: String?
)
