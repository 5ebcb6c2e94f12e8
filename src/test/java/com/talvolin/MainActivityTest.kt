/*
 * Robolectric tests that drive the app from launch through playback, menus and exit. Each test
 * instance creates a Station, which binds AudioService for the app and answers the app's HTTP from
 * one shared mock server. Waits go through station.run, which advances the main looper in 50 ms
 * steps and also sleeps, so that OkHttp and player threads can deliver their results. Small
 * helpers read the toolbar's quality item, the snackbar text and whether the player counts as
 * playing.
 */
package com.talvolin

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.Player
import com.talvolin.helper.PrefManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own bound service, and this
     * Station becomes the one the server answers for.
     */
    private val station = Station()
    private val app = station.app
    /**
     * Robolectric keeps stream volumes in memory, so tests can set and read them directly.
     */
    private val audio = app.getSystemService(AudioManager::class.java)!!
    private val store = "http://play.google.com/store/apps/details?id=com.talvolin"

    /**
     * setup runs create, start, postCreate, resume and visible; idle then drains the posts queued
     * during that. The quality extra defaults to null, as on a plain launch.
     */
    private fun start(quality: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("quality", quality)).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun quality(activity: MainActivity) =
        activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.menu_quality).title

    private fun snack(activity: MainActivity) =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text.toString()

    /**
     * Buffering counts as playing, because the stream may not be ready yet when the test checks.
     */
    private fun playing(player: Player) = player.playWhenReady && player.playbackState != Player.STATE_IDLE

    @Test
    fun splashOpensMainActivityWithItsQuality() {
        val splash = Robolectric.buildActivity(MainSplash::class.java, Intent().putExtra("quality", "High quality")).setup()
        // 2000 ms is past the splash's 1500 ms delay, so its posted start has already run.
        station.run(2000)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("High quality", next.getStringExtra("quality"))
        assertTrue(splash.get().isFinishing)
    }

    @Test
    fun mainScreenShowsTitleVolumeBarAndTheOtherQuality() {
        val activity = start()
        assertEquals(app.getString(R.string.app_name), activity.findViewById<Toolbar>(R.id.toolbar)!!.title)
        val bar = activity.findViewById<View>(R.id.playerView)!!.findViewById<SeekBar>(R.id.volume_control)!!
        // The bar spans the music stream's full range, from 0 to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.max)
        // The item names the quality to switch to: a default start offers low, and a low-quality
        // start offers high.
        assertEquals(app.getString(R.string.low_quality), quality(activity))
        assertEquals(app.getString(R.string.high_quality), quality(start(app.getString(R.string.low_quality))))
    }

    @Test
    fun slidesAndLinkPlayInTheForeground() {
        // Short slider timings are set before the activity is built, so the page changes within
        // the 3000 ms run.
        MainActivity.SLIDER_DELAY = 100
        MainActivity.SLIDER_PERIOD = 200
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        station.run(3000)
        // Form bodies are read back to check the id and key fields the app sends with each call.
        assertTrue("unique_id=YOUR_UNIQUE_ID" in station.requests.first { "image_sliders" in it.requestLine }.body.readUtf8())
        assertTrue("api-key=YOUR_API_KEY" in station.requests.first { "radio_link" in it.requestLine }.body.readUtf8())
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)!!
        assertEquals(2, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // Child 1 is the second page the adapter added, so its click opens the second slide's
        // link.
        pager.getChildAt(1).performClick()
        assertEquals("https://two.example/", shadowOf(app).nextStartedActivity.dataString)
        // The fetched link is expected both in preferences and as the media item of the bound
        // service's player.
        assertEquals(LINK, PrefManager(app).getRadioLink())
        val player = station.service.get().player
        assertEquals(LINK, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertTrue(playing(player))
        assertFalse(activity.loadingDialog.isDialogVisible())
        // Robolectric records the notification given to startForeground, which shows that
        // AudioService's notification listener fired.
        val notification = shadowOf(station.service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).contentTitle)

        val streamed = station.requests.count { LINK in it.requestLine }
        // After stop the player is idle. Within a second the app is expected to have it playing
        // again, and the growing count of stream requests shows that it fetched the stream anew.
        player.stop()
        station.run(1000)
        assertTrue(playing(player))
        assertTrue(station.requests.count { LINK in it.requestLine } > streamed)
        shadowOf(activity).clickMenuItem(R.id.menu_q)
        // getLatestDialog returns the most recently shown dialog, here the one opened by menu_q.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Audio", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // After destroy the slider timer must have stopped: page 0 stays selected through 2000 ms,
        // ten times the 200 ms period.
        controller.pause().stop().destroy()
        station.run(100)
        pager.currentItem = 0
        station.run(2000)
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun stationErrorsShowSnackbars() {
        // Creating this Station makes it the server's current one. Slides get 403 and the link
        // reply carries an error. Replies arrive on other threads, so the loop polls in steps of
        // 100 ms, up to 30 times, until the expected snackbar shows.
        val noLink = Station(MockResponse().setResponseCode(403), """{"error":true,"message":"bad key"}""")
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(30) { if (snack(first.get()) != app.getString(R.string.no_live_data)) noLink.run(100) }
        assertEquals(app.getString(R.string.no_live_data), snack(first.get()))
        first.pause().stop().destroy()

        // Slide requests lose their connection at once, which gives error_occurred. The link
        // points to a file this Station answers with 404, so the player ends with an error.
        val dropped = Station(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), """{"results":{"url":"http://api.example/gone.wav"}}""")
        val again = start()
        dropped.run(1500)
        assertEquals(app.getString(R.string.error_occurred), snack(again))
        assertTrue(dropped.requests.any { "radio_link" in it.requestLine })
        dropped.run(5000)
        // 5000 ms gives the player time to request the missing file and report the failure.
        assertNotNull(dropped.service.get().player.playerError)
    }

    @Test
    fun volumeKeysAndBarMoveTheMusicStream() {
        // Setting volume 0 before launch triggers the turn-up toast on start.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val activity = start()
        assertEquals("Please turn the volume up", ShadowToast.getTextOfLatestToast())
        val bar = activity.findViewById<SeekBar>(R.id.volume_control)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // Each key is expected to move the stream by one step and mirror it on the bar: from 3 up
        // to 4, then back down to 3.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null)
        assertEquals(4, bar.progress)
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null)
        assertEquals(3, bar.progress)
        // The link also runs the other way: moving the bar sets the stream volume.
        bar.progress = 5
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun qualityItemStopsPlaybackAndRestartsThroughSplash() {
        val activity = start()
        // A default start is high quality, so the item switches to low. The service is stopped,
        // the splash is started again with the new quality, and this activity finishes.
        shadowOf(activity).clickMenuItem(R.id.menu_quality)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainSplash::class.java.name, next.component!!.className)
        assertEquals(app.getString(R.string.low_quality), next.getStringExtra("quality"))
        assertEquals(AudioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuPagesShareAndRate() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.menu_fb)
        // The started intent is fed to a new WebActivity to check the title and the page it loads.
        val page = Robolectric.buildActivity(WebActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Facebook", page.title)
        val web = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://social.example/radio-station-page/", shadowOf(web).lastLoadedUrl)

        shadowOf(activity).clickMenuItem(R.id.menu_share)
        // Share goes through a chooser, whose EXTRA_INTENT holds the actual share intent, with the
        // store link at the end of its text.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(store))
        shadowOf(activity).clickMenuItem(R.id.menu_rate)
        assertEquals("market://details?id=com.talvolin", shadowOf(app).nextStartedActivity.dataString)
        // Without checkActivities, every intent counts as started, so rate opens the market
        // scheme. Once activities are checked and only the store web page resolves, rate falls
        // back to that page.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), ResolveInfo())
        shadowOf(activity).clickMenuItem(R.id.menu_rate)
        assertEquals(store, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun backAsksBeforeExiting() {
        val activity = start()
        // Back opens a confirmation dialog. The negative button keeps the activity, and the
        // positive button finishes it and starts the home screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun onlineStartAsksPermissionFetchesAndShowsTheInterstitialOnce() {
        val activity = start()
        station.run(500)
        // Online, the app asks for READ_PHONE_STATE and fetches from the station. Once the
        // interstitial has shown, the stored ad value is GONE, so the interstitial is not shown
        // again.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertTrue(station.requests.isNotEmpty())
        assertEquals(View.GONE, PrefManager(app).getShowAd())
    }

    @Test
    fun offlineStartFetchesNothingAndCollapsesTheBanner() {
        // With no active network, isNetworkAvailable is false. The app is expected to request
        // nothing, collapse the banner and leave the ad value at its VISIBLE default.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = start()
        station.run(500)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(station.requests.isEmpty())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adViewLayout)!!.visibility)
        assertEquals(View.VISIBLE, PrefManager(app).getShowAd())
    }
}
