package com.talvolin

import androidx.viewpager.widget.ViewPager
import com.talvolin.helper.PrefManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app from its launcher against the stand-in station server, and prints
 * what a user sees. Run by the README's start command; `mvn test` leaves it out, as it needs the server.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = Host()
        Robolectric.buildActivity(MainSplash::class.java).setup()
        host.run(2000)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(host.app).nextStartedActivity).setup().get()
        host.run(5000)
        val player = host.service.get().player
        val notification = shadowOf(host.service.get()).lastForegroundNotification
        println("""
            screen: ${main.supportActionBar?.title}
            slides: ${main.findViewById<ViewPager>(R.id.viewPager)!!.adapter?.count} ${main.sliderList.map { it.title }}
            radio link: ${PrefManager(main).getRadioLink()}
            player: ${listOf("", "idle", "buffering", "ready", "ended")[player.playbackState]}, media ${player.currentMediaItem?.playbackProperties?.uri}
            notification: ${notification?.let { shadowOf(it).contentTitle }}
        """.trimIndent())
    }
}
