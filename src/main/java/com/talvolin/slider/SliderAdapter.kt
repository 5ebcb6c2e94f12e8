/*
 * Pages are plain ImageViews, built when the pager asks for a position and removed when it
 * discards them. Glide fills each image asynchronously. The view itself is the page key returned
 * to the pager.
 */
package com.talvolin.slider

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.talvolin.model.Slider

/** A page for each slide: its image, and a tap opens its link in a browser. */
class SliderAdapter(private val context: Context, private val slides: List<Slider>) : PagerAdapter() {
    override fun getCount() = slides.size

    /**
     * Comparing by identity works because instantiateItem returns the very view it adds to the
     * container.
     */
    override fun isViewFromObject(view: View, page: Any) = view === page

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val slide = slides[position]
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(context).load(slide.imageUrl).into(image)
        image.setOnClickListener {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an activity, such
            // as the application context.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(slide.redirectUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        container.addView(image)
        return image
    }

    /**
     * Removes the same view that instantiateItem added, which the pager hands back as page.
     */
    override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
}
