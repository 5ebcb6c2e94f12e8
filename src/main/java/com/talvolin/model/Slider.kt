/*
 * Describes one slider entry with an id, a title, an image URL and a redirect URL.
 */
package com.talvolin.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the keys "pid", "path" and "url" into id, imageUrl and redirectUri, and title under
 * its own name.
 */
data class Slider(@SerializedName("pid") var id:String,
                  var title:String,
                  @SerializedName("path") var imageUrl:String,
                  @SerializedName("url") var redirectUri:String)
