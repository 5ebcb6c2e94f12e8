/*
 * Wraps the list of Slider entries that Gson reads from the "image_sliders" key.
 */
package com.talvolin.model

import com.google.gson.annotations.SerializedName

data class ImageSliderResponse(@SerializedName("image_sliders") var sliderList:List<Slider>)
