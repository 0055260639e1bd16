/*
 * Checks that setOutTime reaches the OkHttpClient behind the provider's private Retrofit.
 */
package com.cymezo.tuanzi.http

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit

class HttpProviderTest {
    @Test
    fun setOutTimeAppliesToTheServicesCreatedAfter() {
        val provider = HttpProvider.getInstance().setOutTime(5000)
        try {
            // retrofit is private, so reflection reads it.
            val retrofit = HttpProvider::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.get(provider) as Retrofit
            val client = retrofit.callFactory() as OkHttpClient
            assertEquals(5000, client.connectTimeoutMillis)
            assertEquals(5000, client.readTimeoutMillis)
        } finally {
            // Puts back 120000 ms, because the provider from getInstance outlives this test.
            provider.setOutTime(120000)
        }
    }
}
