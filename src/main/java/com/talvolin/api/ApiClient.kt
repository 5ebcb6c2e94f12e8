package com.talvolin.api

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The station's API. Callbacks run on the main thread, as on a device (Retrofit looks for Android by
 * java.vm.name only).
 */
object ApiClient {
    val client: Retrofit? = Retrofit.Builder()
        .baseUrl("http://api.example/dashboard/index.php/api/")
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
}
