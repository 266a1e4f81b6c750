/*
 * Plain account models: an access token with an expiry time and a default Bearer type, the user
 * and server from which stream URLs are built, the user's configuration, and a player entry.
 */
package com.welbera.dataprovider.models

class AccessToken {
    var accessToken: String? = null
    var expires: Long = 0
    /**
     * Bearer is the default scheme name paired with the token.
     */
    var type: String = "Bearer"
}

/**
 * username and password are written unescaped into the stream URL paths that Channel and Movie
 * build.
 */
data class User(
    val id: Int = 0,
    val username: String = "",
    val password: String = "",
    val status: String = "",
    val expDate: Long = 0
)

/**
 * The stream paths are appended to url and bring their own leading slash.
 */
data class Server(
    val url: String = ""
)

data class UserConfig(
    val id: Int = 0,
    val name: String? = null,
    val description: String? = null,
    val logo: String? = null,
    val version: String? = null,
    val themeId: Int = -1,
    val extra: String? = null,
    val info: String? = null,
    val qrCode: String? = null,
    val announcement: String? = null,
    val splashVideoUrl: String? = null,
    val timestamp: Long = 0
)

data class PlayerItem(
    var id: Int = 0,
    var name: String = "",
    var packageName: String = "",
    var activityName: String? = null,
    var player: Int = 0,
    var selected: Boolean = false,
    /** The stream, when the item is something to play. */
    var url: String? = null,
    var logo: String? = null
)
