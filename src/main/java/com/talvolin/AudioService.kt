/*
 * Runs a single audio-only player inside a bound service and keeps the service in the foreground
 * through the player's media notification. onCreate builds the player first, then the notification
 * manager, and then attaches the player to the manager. Each notification the manager posts is
 * passed to startForeground. Clients reach this one player through PlayerBinder, which is usable
 * only after onCreate has set the lateinit field. onDestroy detaches the manager before it
 * releases the player.
 */
package com.talvolin

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager

/**
 * Owns the player and keeps it playing in the foreground, with a media notification. Bound clients
 * get the player through PlayerBinder.
 */
class AudioService : Service() {
    /**
     * lateinit, so it is set in onCreate; any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var player: SimpleExoPlayer
    private lateinit var notificationManager: PlayerNotificationManager

    inner class PlayerBinder : Binder() {
        /**
         * A getter, not a stored value, so each read returns whatever the service's field holds at
         * that moment.
         */
        val player get() = this@AudioService.player
    }

    override fun onCreate() {
        super.onCreate()
        // Only an audio renderer, so renderer 0 is audio.
        player = SimpleExoPlayer.Builder(this, RenderersFactory { handler, _, audioListener, _, _ ->
            arrayOf(MediaCodecAudioRenderer(this, MediaCodecSelector.DEFAULT, handler, audioListener))
        }).build()
        // The title is always the app name. Text and large icon are null, so no subtitle or
        // artwork is supplied. Tapping the notification opens MainActivity.
        val descriptions = object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun getCurrentContentTitle(player: Player) = getString(R.string.app_name)
            override fun getCurrentContentText(player: Player) = null
            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback) = null
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            override fun createCurrentContentIntent(player: Player): PendingIntent = PendingIntent.getActivity(
                this@AudioService, 0, Intent(this@AudioService, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        }
        // 1 is the notification id and "playback" is the channel id. The channel is named after
        // the app.
        notificationManager = PlayerNotificationManager.Builder(this, 1, "playback", descriptions)
            .setChannelNameResourceId(R.string.app_name)
            .setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                // Runs on every post, updates included, so the service is promoted again each time
                // the notification changes.
                override fun onNotificationPosted(id: Int, notification: Notification, ongoing: Boolean) =
                    startForeground(id, notification)
            })
            .build()
        // From here on, the manager follows this player's state to post, update or cancel the
        // notification.
        notificationManager.setPlayer(player)
    }

    override fun onBind(intent: Intent?) = PlayerBinder()

    override fun onDestroy() {
        // Detached first, so the manager stops listening before the player is released.
        notificationManager.setPlayer(null)
        player.release()
        super.onDestroy()
    }
}
