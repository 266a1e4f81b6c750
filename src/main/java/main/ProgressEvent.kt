package main

/** A long task on the main screen: shown while [show], then its [message] as a toast. */
data class ProgressEvent(val show: Boolean, val message: String)
