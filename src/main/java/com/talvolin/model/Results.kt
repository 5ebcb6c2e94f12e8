/*
 * Gson maps the JSON key "url" to radioUrl, which may be null.
 */
package com.talvolin.model

import com.google.gson.annotations.SerializedName

data class Results(@SerializedName("url") var radioUrl: String?)
