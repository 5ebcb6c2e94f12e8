/*
 * Binds AudioService from onCreate until onDestroy, using BIND_AUTO_CREATE so that binding creates
 * the service if it is not running. Once the connection arrives, the service's player is passed to
 * playerConnected, which subclasses override. stopService stops the service by its intent.
 */
package com.talvolin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.SimpleExoPlayer

/** Binds AudioService while the activity lives and hands its player on through playerConnected. */
open class BaseActivity : AppCompatActivity() {
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) =
            playerConnected((service as AudioService.PlayerBinder).player)

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindService(Intent(this, AudioService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    open fun playerConnected(mPlayer: SimpleExoPlayer) {}

    fun stopService() = stopService(Intent(this, AudioService::class.java))

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }
}
