/*
 * Wraps a result with a SUCCESS or ERROR status. success never carries a message, while error
 * always carries one and may also carry data.
 */
package com.welbera.dataprovider.utils

/**
 * out T lets a Resource of a subtype be used where a Resource of its supertype is expected.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String?) {

    enum class Status {
        SUCCESS,
        ERROR
    }

    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(message: String, data: T? = null): Resource<T> = Resource(Status.ERROR, data, message)
    }
}
