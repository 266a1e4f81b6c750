package options

import androidx.annotation.DrawableRes

/** An entry of the main screen's sidebar. */
data class Option(val id: Int, @DrawableRes val icon: Int)
