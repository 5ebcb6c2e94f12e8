/*
 * Retrofit declarations for two form-encoded POSTs: the slider call takes its full URL per
 * request, and the radio link call resolves "radio_link" against the client's base URL.
 */
package com.talvolin.api

import com.talvolin.model.ImageSliderResponse
import com.talvolin.model.Radio
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiInterface {
    @FormUrlEncoded
    @POST
    fun getImageSliderList(@Url url: String, @FieldMap fields: Map<String, String>): Call<ImageSliderResponse>

    @FormUrlEncoded
    @POST("radio_link")
    fun getRadioLink(@FieldMap fields: Map<String, String>): Call<Radio>
}
