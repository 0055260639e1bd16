package com.cymezo.tuanzi.http

import okhttp3.Interceptor
import okhttp3.Response

/**
 * HttpFactory passes its token (getdeftToken()) as the Authorization header of the calls that need
 * one; before any login that token is "". Such an empty header is dropped here instead of sent.
 */
class TokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val auth = request.header("Authorization")
        if (auth != null && auth.isBlank()) {
            return chain.proceed(request.newBuilder().removeHeader("Authorization").build())
        }
        return chain.proceed(request)
    }
}
