package app.network

import se.d0_2

/**
 * The message is "HTTP " plus the two response values, fixed at construction.
 */
class HttpException(response: d0_2): RuntimeException("HTTP ${response.l()}: ${response.K()}")
