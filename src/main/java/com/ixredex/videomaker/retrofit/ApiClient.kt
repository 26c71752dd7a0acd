package com.ixredex.videomaker.retrofit

import android.os.Handler
import android.os.Looper

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The version server; a setting, so that runs and tests point it at the server they start.
     */
    var BASE_URL = "http://localhost:8080/"

    fun getClient(): Retrofit {
        return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                // Replies reach their callbacks on the main thread on every host, not only on Dalvik.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
    }
}
