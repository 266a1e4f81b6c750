/*
 * Sits in an OkHttp client's interceptor chain. setToken may be called from any thread and takes
 * effect for the next request.
 */
package app.network

import com.welbera.dataprovider.models.AccessToken
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the Authorization header of the token that [setToken] gave it; with no token the request
 * goes out as it is.
 */
class AuthInterceptor : Interceptor {
    @Volatile
    private var token: AccessToken? = null

    fun setToken(token: AccessToken?) {
        this.token = token
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // The token is read once, so a token changed midway can't mix type and value: type
        // "Bearer" with "abc" sends "Bearer abc".
        val current = token
        val value = current?.accessToken ?: return chain.proceed(chain.request())
        return chain.proceed(
            chain.request().newBuilder().header("Authorization", "${current.type} $value").build()
        )
    }
}
