package com.talvolin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

/** The launcher: shows the splash, then opens MainActivity with the quality it was given. */
class MainSplash : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)
        Handler(Looper.getMainLooper()).postDelayed({
            val quality = intent.getCharSequenceExtra("quality")?.toString()
            startActivity(Intent(this, MainActivity::class.java).putExtra("quality", quality))
            finish()
        }, 1500)
    }
}
