/*
 * Unchecked exception whose message carries the response's HTTP status code and message.
 */
package app.network

import okhttp3.Response

class HttpException(response: Response): RuntimeException("HTTP ${response.code}: ${response.message}")
