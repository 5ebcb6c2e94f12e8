package com.talvolin.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.talvolin.R

/**
 * The view binding that Android's build generates from activity_main, written out by hand: the root
 * and the views that MainActivity reads.
 */
class ActivityMainBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)!!
    val viewPager: ViewPager = root.findViewById(R.id.viewPager)!!
    val indicator: TabLayout = root.findViewById(R.id.indicator)!!
    val playerView: PlayerView = root.findViewById(R.id.playerView)!!
    val adViewLayout: FrameLayout = root.findViewById(R.id.adViewLayout)!!
    val adView: AdView = root.findViewById(R.id.adView)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
