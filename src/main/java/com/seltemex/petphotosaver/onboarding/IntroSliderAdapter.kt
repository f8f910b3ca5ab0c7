/*
 * Supplies the intro pager's pages, each inflated from item_intro_page and filled with the title,
 * text and image at the same position in three parallel arrays. instantiateItem adds the page to
 * the container and returns the view itself as its key, which isViewFromObject matches by identity
 * and destroyItem removes.
 */
package com.seltemex.petphotosaver.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.seltemex.petphotosaver.R

/**
 * The four intro pages shown by IntroActivity. IntroActivity shows "Get started" instead of
 * "Next" on the last page (position 3).
 */
class IntroSliderAdapter(private val context: Context) : PagerAdapter() {

    /**
     * The three arrays are read at the same index, so they must stay equal in length; getCount
     * uses pageTitles alone.
     */
    private val pageTitles = intArrayOf(
        R.string.intro_page_1_title,
        R.string.intro_page_2_title,
        R.string.intro_page_3_title,
        R.string.intro_page_4_title
    )

    private val pageTexts = intArrayOf(
        R.string.intro_page_1_text,
        R.string.intro_page_2_text,
        R.string.intro_page_3_text,
        R.string.intro_page_4_text
    )

    /**
     * Each page shows the same drawable.
     */
    private val pageImages = intArrayOf(
        R.drawable.intro_page,
        R.drawable.intro_page,
        R.drawable.intro_page,
        R.drawable.intro_page
    )

    override fun getCount(): Int {
        return pageTitles.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Inflated unattached, because addView below attaches it.
        val page = LayoutInflater.from(context).inflate(R.layout.item_intro_page, container, false)

        page.findViewById<ImageView>(R.id.iv_intro_page_image).setImageResource(pageImages[position])
        page.findViewById<TextView>(R.id.tv_intro_page_title).setText(pageTitles[position])
        page.findViewById<TextView>(R.id.tv_intro_page_text).setText(pageTexts[position])

        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key is the page view, so this removes exactly what instantiateItem added.
        container.removeView(`object` as View)
    }
}
