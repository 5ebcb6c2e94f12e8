/*
 * Response wrapper with an error flag, an optional message and a nullable Results object that
 * holds a URL.
 */
package com.talvolin.model

data class Radio (val error: Boolean,
                  val message: String?,
                  val results: Results?)
