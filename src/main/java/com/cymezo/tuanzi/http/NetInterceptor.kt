package com.cymezo.tuanzi.http

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each request that goes out on the network: method, address, answer code and time taken. */
class NetInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val start = System.nanoTime()
        val response = chain.proceed(request)
        val ms = (System.nanoTime() - start) / 1_000_000
        Log.d("NetInterceptor", "${request.method} ${request.url} -> ${response.code} ($ms ms)")
        return response
    }
}
