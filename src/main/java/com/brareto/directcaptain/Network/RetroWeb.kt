/*
 * Builds Retrofit implementations of Services for two base URLs: the app's API (getClient) and the
 * maps host (getClientMap). Both getters share one recipe: Gson parses response bodies, the
 * RxJava2 adapter allows Flowable and Observable return types, and a shared OkHttp setup adds
 * timeouts and logging. Because they are custom getters, every read builds a new Retrofit,
 * OkHttpClient and interceptor.
 */
package com.brareto.directcaptain.Network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetroWeb {
    val getClientMap: Services get() {
        return Retrofit.Builder()
            .baseUrl(Urls.MAPURL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

            .client(provideOkHttpClient(provideLoggingInterceptor())).build().create(Services::class.java)
    }
    private fun provideLoggingInterceptor(): HttpLoggingInterceptor {
        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY level logs headers and full request and response bodies of every call.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        return loggingInterceptor
    }

    private fun provideOkHttpClient(interceptor: HttpLoggingInterceptor): OkHttpClient {
        val httpClient = OkHttpClient.Builder()
        // The call timeout limits the whole call, including connect, write and read, so the total
        // is capped at 60 seconds even though each phase is also allowed 60.
        httpClient.callTimeout(60, TimeUnit.SECONDS)
        httpClient.readTimeout(60, TimeUnit.SECONDS)
        httpClient.writeTimeout(60, TimeUnit.SECONDS)
        httpClient.connectTimeout(60, TimeUnit.SECONDS)
        httpClient.addInterceptor(interceptor)

        return httpClient.build()
    }

    /**
     * Reading this property again builds another client, so callers that want to reuse a client
     * should keep the returned Services.
     */
    val getClient: Services get() {
        return Retrofit.Builder()
            .baseUrl(Urls.ENDPOINT)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

            .client(provideOkHttpClient(provideLoggingInterceptor())).build().create(Services::class.java)
    }
}
