/*
 * Drives the main radio screen. On create it binds the layout, keeps a volume seek bar in step
 * with the music stream, loads a banner ad and an interstitial ad, and, when the network is up,
 * fetches slider images and then the radio stream link, in that order. The slider request always
 * chains into the radio-link request, whether it succeeds, returns an error status or fails. The
 * link is saved to preferences and initializePlayer reads it back from there, so playback starts
 * either when the link arrives after a player is connected or when playerConnected runs after the
 * link is known. The options menu switches quality by restarting the splash screen, opens web
 * pages, and shares or rates the app.
 */
package com.talvolin

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.talvolin.api.ApiClient
import com.talvolin.api.ApiInterface
import com.talvolin.databinding.ActivityMainBinding
import com.talvolin.helper.LoadingDialog
import com.talvolin.helper.PrefManager
import com.talvolin.helper.Utils
import com.talvolin.model.ImageSliderResponse
import com.talvolin.model.Radio
import com.talvolin.model.Slider
import com.talvolin.slider.SliderAdapter
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RuntimePermissions
class MainActivity : BaseActivity() {

    private lateinit var binding: ActivityMainBinding
    lateinit var loadingDialog: LoadingDialog
    private lateinit var pref: PrefManager
    /**
     * Set only by a radio-link response or by initializePlayer, so playerConnected checks
     * isInitialized before reading it.
     */
    lateinit var radioUrl: String
    var sliderList: MutableList<Slider> = mutableListOf()

    /**
     * The lookup runs on first use and needs binding to be inflated first; the !! throws if the
     * player view's layout has no volume_control seek bar.
     */
    private val volumeController by lazy { binding.playerView.findViewById<AppCompatSeekBar>(R.id.volume_control)!! }
    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Null until playerConnected runs, so every use goes through ?. and becomes a no-op before
     * then.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mQuality: MenuItem
    /**
     * Filled from the "quality" intent extra and may be null; it only decides the quality menu
     * item's label.
     */
    private var myRadioQuality: String? = null
    /**
     * One Timer for the activity; each successful slider response schedules another SliderTimer on
     * it, and onDestroy cancels it.
     */
    private val timer = Timer()
    override fun onResume() {
        super.onResume()
        try {
            // Resumes playback on return to the screen; nothing happens while no player is
            // connected.
            player?.playWhenReady = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps the connected player and re-prepares the stream whenever it is stopped back to STATE_IDLE.
     */
    override fun playerConnected(mPlayer: SimpleExoPlayer) {
        this.player = mPlayer
        if (::radioUrl.isInitialized && radioUrl.isNotEmpty()) initializePlayer(mPlayer)
        mPlayer.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                Log.e("TAG", "$playWhenReady $playbackState")
                when (playbackState) {
                    // Re-prepare the stream once the player falls back to idle, unless an error put it there
                    Player.STATE_IDLE -> if (player?.playerError == null) {
                        // Clearing playWhenReady makes initializePlayer take its rebuild branch;
                        // left true, it would only reattach the view and the idle player would
                        // stay unprepared.
                        player?.playWhenReady = false
                        player?.let { initializePlayer(it) }
                    }
                }
            }
        })

    }

    /**
     * Returns true for every key code, so keys not listed here are consumed rather than passed to
     * super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                // Changes the system music volume one step without the usual sound or vibration,
                // then reads the actual level back so the bar matches, e.g. raising from 7 with a
                // max of 15 shows 8.
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                )
                volumeController.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)


            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {

                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                )
                volumeController.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            }
            KeyEvent.KEYCODE_BACK -> {
                // Routes the back key to the exit confirmation dialog below.
                onBackPressed()
            }
        }
        return true


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pref = PrefManager(applicationContext)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        loadingDialog = LoadingDialog()
        // Because max is the stream's maximum volume, each bar step maps to one volume step, e.g.
        // max 15 with progress 7.
        volumeController.progressDrawable.setTint(ContextCompat.getColor(this, R.color.white))
        volumeController.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        volumeController.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Warns once at start-up when the music stream is muted.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            Utils.showToast("Please turn the volume up", this)
        }
        volumeController.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so the progress set in onKeyDown also lands here and writes
                // the same level back to the stream.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        if (intent != null) {
            myRadioQuality = intent.getStringExtra("quality")
        }


        // With no network, neither the slider nor the radio link is fetched and the loading dialog
        // is never shown.
        if (Utils.isNetworkAvailable(applicationContext)) {
            fetchSlider()
        }
        val adRequest = AdRequest.Builder().build()
        binding.adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Collapses the banner's container when no ad can be shown.
                binding.adViewLayout.visibility = View.GONE
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {

            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
            }
        }
        binding.adView.loadAd(adRequest)
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.admob_interstitial_id)
        // The interstitial is shown only while the stored flag is View.VISIBLE, and the flag is
        // then set to View.GONE. A later reload after closing will not show again unless the flag
        // is set back to VISIBLE.
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (mInterstitialAd.isLoaded() && pref.getShowAd() == View.VISIBLE) {
                    mInterstitialAd.show()
                    pref.setShowAd(View.GONE)
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {}
            override fun onAdClicked() {}
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        // The same AdRequest object is used for the banner and the first interstitial load.
        mInterstitialAd.loadAd(adRequest)


    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the helper that PermissionsDispatcher generates for the
        // @RuntimePermissions class, which invokes checkPhoneStatePermission once READ_PHONE_STATE
        // is granted.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    //Slider and Radio --Start
    private fun fetchSlider() {
        // Generated wrapper that requests READ_PHONE_STATE when needed; the annotated method has
        // an empty body, so granting it triggers nothing further here.
        checkPhoneStatePermissionWithPermissionCheck()
        // Shown here but dismissed only inside fetchRadioLink's callbacks, which is why every
        // branch below calls fetchRadioLink.
        loadingDialog.show(this)

        // Throws if the client is null, whereas fetchRadioLink skips its request in that case.
        val ai = ApiClient.client!!.create(ApiInterface::class.java)

        val requestBody: MutableMap<String, String> = HashMap()
        requestBody["unique_id"] = "YOUR_UNIQUE_ID"

        // The full URL is passed per call rather than taken from the client's base URL.
        ai.getImageSliderList("http://api.example/dashboard/index.php/api/image_sliders", requestBody)
            .enqueue(
                object : Callback<ImageSliderResponse> {
                    override fun onResponse(
                        call: Call<ImageSliderResponse>,
                        response: Response<ImageSliderResponse>
                    ) {
                        if (response.isSuccessful) {
                            // A missing body or list leaves an empty list, so the adapter simply
                            // shows no pages.
                            sliderList =
                                response.body()?.sliderList as MutableList<Slider>? ?: mutableListOf()
                            binding.viewPager.adapter =
                                SliderAdapter(applicationContext, sliderList)
                            binding.indicator.setupWithViewPager(binding.viewPager, true)
                            // Starts paging after SLIDER_DELAY ms and repeats every SLIDER_PERIOD
                            // ms, e.g. first at 4 s, then at 10 s, 16 s and so on.
                            timer.scheduleAtFixedRate(
                                SliderTimer(),
                                SLIDER_DELAY,
                                SLIDER_PERIOD
                            )
                            fetchRadioLink()
                        } else {
                            Utils.showSnackView(
                                getString(R.string.error_occurred),
                                binding.root
                            )
                            fetchRadioLink()
                        }
                    }

                    override fun onFailure(call: Call<ImageSliderResponse>, t: Throwable) {
                        Utils.showSnackView(
                            getString(R.string.error_occurred),
                            binding.root
                        )
                        fetchRadioLink()
                    }
                })
    }

    private fun fetchRadioLink() {
        ApiClient.client?.create(ApiInterface::class.java)?.let { ai ->

            val requestBody: MutableMap<String, String> = HashMap()
            requestBody["api-key"] = "YOUR_API_KEY"

            ai.getRadioLink(requestBody)
                .enqueue(
                    object : Callback<Radio> {
                        override fun onResponse(
                            call: Call<Radio>,
                            response: Response<Radio>
                        ) {
                            // Dismissed only if still showing, so a dialog already closed
                            // elsewhere is not dismissed twice.
                            if (loadingDialog.isDialogVisible())
                                loadingDialog.dismiss()
                            if (response.isSuccessful) {
                                // A missing body, results object or URL each collapse to the empty
                                // string and lead to the "no live data" message.
                                radioUrl = response.body()?.results?.radioUrl ?: ""
                                if (!radioUrl.isEmpty()) {
                                    // Must be stored before initializePlayer runs, because that
                                    // method reads the link only from preferences.
                                    pref.setRadioLink(radioUrl)
                                    // If no player is connected yet, the link is only stored;
                                    // playerConnected picks it up from prefs later.
                                    player?.let { initializePlayer(it) }
                                } else {
                                    Utils.showSnackView(
                                        getString(R.string.no_live_data),
                                        binding.root
                                    )
                                }
                            } else
                                Utils.showSnackView(
                                    getString(R.string.error_occurred),
                                    binding.root
                                )
                        }

                        override fun onFailure(call: Call<Radio>, t: Throwable) {
                            if (loadingDialog.isDialogVisible())
                                loadingDialog.dismiss()
                            Utils.showSnackView(
                                getString(R.string.error_occurred),
                                binding.root
                            )
                        }
                    })
        }
    }

    private inner class SliderTimer : TimerTask() {
        /**
         * Runs on the Timer's background thread, so the page change is posted to the UI thread. It
         * only moves forward one page per tick and does no wrap-around itself.
         */
        override fun run() {
            runOnUiThread { binding.viewPager.currentItem = binding.viewPager.currentItem + 1 }
        }
    }
    //end region

    private fun initializePlayer(player: SimpleExoPlayer) {
        // Replaces radioUrl with the stored link, so the field and preferences agree after every
        // call.
        pref = PrefManager(applicationContext)
        radioUrl = "${pref.getRadioLink()}"
        // playWhenReady false means not started yet or reset by the idle listener; true means it
        // is already playing, so only the view is attached and the stream is not restarted by a
        // second call.
        if (!player.playWhenReady) {
            val dataSourceFactory = DefaultDataSourceFactory(
                applicationContext,
                Util.getUserAgent(applicationContext, getString(R.string.app_name))
            )
            // A progressive source streams one continuous media file over the data source, with a
            // user agent built from the app name.
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(
                    MediaItem.fromUri(Uri.parse(radioUrl))
                )
            player.run {
                setMediaSource(mediaSource)
                prepare()
                playWhenReady = true
            }
            binding.playerView.player = player
            // playWhenReady was just set, so the notification service starts after every fresh
            // prepare.
            if (player.playWhenReady)
                startNotificationService()
        } else {
            binding.playerView.player = player
        }

    }

    private fun startNotificationService() {
        // ExoPlayer's Util picks startForegroundService on Android O and later and plain
        // startService before that.
        Util.startForegroundService(this, Intent(this, AudioService::class.java))
    }


    private fun sendWebIntent(webUrl: String, title: String) {
        // WebActivity receives the page under "web" and its title under "title".
        val intent = Intent(this, WebActivity::class.java)
        intent.putExtra("web", webUrl)
        intent.putExtra("title", title)
        startActivity(intent)
    }

    //region Menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        mQuality = menu!!.findItem(R.id.menu_quality)
        // The item offers the other quality: a current value equal to the low-quality string shows
        // high quality, and any other value, including null, shows low quality.
        mQuality.title =
            if (myRadioQuality == getString(R.string.low_quality)) getString(R.string.high_quality) else getString(
                R.string.low_quality
            )
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_quality -> {
                changeQuality()
            }
            R.id.menu_q -> {
                showQualityPopUp()
            }
            R.id.menu_fb -> {
                sendWebIntent(
                    "https://social.example/radio-station-page/",
                    getString(R.string.facebook)
                )
            }
            R.id.menu_youtube -> {
                sendWebIntent(
                    "https://video.example/channel/radio-station-channel",
                    getString(R.string.youtube)
                )
            }
            R.id.menu_share -> {
                shareApp()
            }
            R.id.menu_rate -> {
                rateApp()
            }

        }
        // Every branch falls through to super, so the result is super's answer even for items
        // handled here.
        return super.onOptionsItemSelected(item)
    }

    private fun showQualityPopUp() {
        // Needs a DefaultTrackSelector; with no connected player yet, no dialog is shown.
        val mappedTrackInfo = (player?.trackSelector as DefaultTrackSelector?)?.currentMappedTrackInfo

        if (mappedTrackInfo != null) {
            // Adaptive selection is allowed when renderer 0 handles video, or when it handles
            // audio and no video tracks are mapped at all.
            val supportsMultipleQualities = (mappedTrackInfo.getRendererType(0) == C.TRACK_TYPE_VIDEO
                    || (mappedTrackInfo.getRendererType(0) == C.TRACK_TYPE_AUDIO && mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_NO_TRACKS))
            // The fourth argument is taken as the index of the renderer whose tracks the dialog
            // lists.
            val builder = TrackSelectionDialogBuilder(
                this@MainActivity,
                "Audio",
                player?.trackSelector as DefaultTrackSelector,
                C.TRACK_TYPE_DEFAULT
            )
            builder.setAllowAdaptiveSelections(supportsMultipleQualities)
            builder.setTheme(R.style.AlertDialog)
            val dialog = builder.build()
            dialog.show()
        }
    }

    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    fun checkPhoneStatePermission() {
    }

    private fun changeQuality() {
        // The menu title holds the quality being switched to, so that text is sent to the splash
        // screen as the new "quality" extra before this activity finishes.
        stopService()
        val intent = Intent(this@MainActivity, MainSplash::class.java)
        intent.putExtra("quality", mQuality.title)
        startActivity(intent)
        finish()
    }

    private fun rateApp() {
        // Tries the store app's market scheme first and falls back to the store's web page when no
        // activity handles it.
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    private fun shareApp() {
        val shareBody = "http://play.google.com/store/apps/details?id=$packageName"
        val shareSub =
            "Download " + getString(R.string.app_name) + " App now from Google Play store. \n" + shareBody
        val sharingIntent = Intent(Intent.ACTION_SEND)
        // The wildcard MIME type lets any app that accepts ACTION_SEND appear in the chooser,
        // though only text extras are sent.
        sharingIntent.type = "*/*"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSub)
        startActivity(Intent.createChooser(sharingIntent, "Share App"))
    }

    //endregion

    override fun onBackPressed() {
        // Choosing yes finishes this activity and brings up the home screen; choosing no only
        // closes the dialog.
        AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.app_name)
            .setMessage("Are you sure you want to exit?")
            .setPositiveButton("yes",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        finish()
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_HOME)
                        // NEW_TASK is set because the home launcher runs outside this app's task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                })
            .setNegativeButton("no", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                }
            })
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    override fun onDestroy() {
        // Cancelling stops all scheduled SliderTimer tasks so they no longer post page changes to
        // a destroyed activity's views.
        timer.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Delay and period in milliseconds; they are mutable and are read each time a slider
         * response schedules a task.
         */
        var SLIDER_DELAY: Long = 4000
        var SLIDER_PERIOD: Long = 6000
    }
}
