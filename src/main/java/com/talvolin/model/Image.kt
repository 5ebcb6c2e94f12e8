/*
 * Response wrapper with an error flag, an optional message and a nullable list of ImageSlider
 * entries.
 */
package com.talvolin.model

data class Image(val error: Boolean,
                 val message: String?,
                 val results: List<ImageSlider>?)
