/*
 * Gson reads the JSON key "image" into imageUrl, which may be null.
 */
package com.talvolin.model

import com.google.gson.annotations.SerializedName

data class ImageSlider(@SerializedName("image") var imageUrl: String?)
