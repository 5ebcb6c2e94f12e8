/*
 * Keeps the radio link and an ad-visibility value in the app's private "talvolin" preferences.
 * Writes use apply, so they reach disk asynchronously, but later reads see them at once.
 */
package com.talvolin.helper

import android.content.Context
import android.view.View

class PrefManager(context: Context) {
    private val prefs = context.getSharedPreferences("talvolin", Context.MODE_PRIVATE)

    fun setRadioLink(link: String) = prefs.edit().putString(RADIO_LINK, link).apply()

    /**
     * Null until a link has been saved.
     */
    fun getRadioLink(): String? = prefs.getString(RADIO_LINK, null)

    /** View.VISIBLE until set, so that the first interstitial shows. */
    fun setShowAd(visibility: Int) = prefs.edit().putInt(SHOW_AD, visibility).apply()

    fun getShowAd() = prefs.getInt(SHOW_AD, View.VISIBLE)

    private companion object {
        const val RADIO_LINK = "radio_link"
        const val SHOW_AD = "show_ad"
    }
}
