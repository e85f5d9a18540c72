package com.syvarix.syvarix.ui.slidesettings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Shows the drawables passed in the IMAGE_ARRAY extra, one slide a page (opened from the billing
 * screen and the FAQ; FROM_HELP marks the FAQ).
 */
class SlideActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val images = intent.getIntegerArrayListExtra("IMAGE_ARRAY") ?: arrayListOf()
        setContentView(ViewPager(this).apply {
            id = View.generateViewId()
            adapter = object : PagerAdapter() {
                override fun getCount() = images.size

                override fun isViewFromObject(view: View, item: Any) = view === item

                override fun instantiateItem(container: ViewGroup, position: Int): Any =
                    ImageView(container.context).apply {
                        setImageResource(images[position])
                        container.addView(this)
                    }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                    container.removeView(item as View)
                }
            }
        })
    }
}
