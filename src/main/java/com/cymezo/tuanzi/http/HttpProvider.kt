/*
 * Keeps one shared Retrofit client, created lazily by getInstance, that turns service interfaces
 * such as HttpService into RxJava3 observables with Gson-parsed bodies. Its OkHttp client runs
 * TokenInterceptor as an application interceptor and NetInterceptor at network level. It retries
 * failed connections and applies time to the connect, read and write timeouts. setOutTime replaces
 * the shared Retrofit, so services obtained from create before that call keep the old client.
 */
package com.cymezo.tuanzi.http

import com.cymezo.tuanzi.Constants
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class HttpProvider {

    companion object {
        @Volatile
        private var INSTANCE: HttpProvider? = null

        fun getInstance(): HttpProvider {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check stops two threads from building separate providers.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: HttpProvider().also { INSTANCE = it }
            }
        }
    }

    private lateinit var retrofit: Retrofit
    /**
     * In milliseconds: 120000 is two minutes, used for the connect, read and write timeouts when
     * init or setOutTime builds the client.
     */
    var time: Long = 120000

    init {
        initConfig()
    }

    private fun initConfig() {
        retrofit = Retrofit.Builder()
            .baseUrl(Constants.HTTP_POST_URL)
            .client(okHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
    }

    private fun okHttpClient(): OkHttpClient {
        return OkHttpClient().newBuilder()
            .addInterceptor(TokenInterceptor())
            .addNetworkInterceptor(NetInterceptor())
            .connectTimeout(time, TimeUnit.MILLISECONDS)
            .readTimeout(time, TimeUnit.MILLISECONDS)
            .writeTimeout(time, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun setOutTime(time: Long): HttpProvider {
        this.time = time
        initConfig()
        return this
    }

    fun <T> create(service: Class<T>): T {
        return retrofit.create(service)
    }

}
