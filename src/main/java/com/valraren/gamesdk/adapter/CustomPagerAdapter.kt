/*
 * Feeds a ViewPager with one banner page per Banner. instantiateItem inflates pager_item, fixes
 * the banner's URL scheme, loads the image through Glide, adds the page to the container and wires
 * a click handler. The page view itself is returned as the page key, which is why destroyItem
 * removes that object and isViewFromObject compares by identity. Clicking a page with a numeric
 * link opens a detail dialog; any other non-empty link is opened as a URI.
 */
package com.valraren.gamesdk.adapter

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

class CustomPagerAdapter(
    private val context: Context,
    private val banners: ArrayList<Banner>,
    private val fragmentManager: FragmentManager,
    private val width: Int,
    private val height: Int,
) : PagerAdapter() {

    /**
     * There is one page per banner.
     */
    override fun getCount(): Int = banners.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.pager_item, container, false)
        val ivBanner = layout.findViewById<ImageView>(R.id.ivBanner)
        // Clips the image to the view's outline, so any rounded background shape also rounds the
        // picture.
        ivBanner.clipToOutline = true

        var url = banners[position].url
        Log.i("pagerdev", "mListKhoahoc.get(i).getUrlImage() = " + banners[position])
        // URLs without an https scheme get one
        if (url.contains("//") && !url.contains("https://")) {
            url = "https://" + url.substringAfter("//")
        }
        Log.i("pagerdev", "url = " + url)
        // The longer side is passed to resizeBitmap, e.g. a width of 720 and a height of 1280 give
        // 1280.
        var maxLength: Int = width
        if (width < height) {
            maxLength = height
        }
        // Only banners with a non-empty link load their remote image; an empty link shows
        // banner_default whatever the url is.
        if (!TextUtils.isEmpty(banners[position].link)) {
            Log.i("pagerdev", "vao day lay link")

            // The image is decoded as a Bitmap into a CustomTarget so it can be resized before it
            // is shown; if the load fails, the error drawable is shown instead.
            Glide.with(ivBanner.context)
                .asBitmap()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        val bitmap = Utils.resizeBitmap(resource, maxLength)
                        ivBanner.setImageBitmap(bitmap)
                    }

                    // Nothing is cleared here, so the last bitmap set stays on the ImageView.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        } else {
            Glide.with(ivBanner.context)
                .load(R.drawable.banner_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .into(ivBanner)
        }


        // The page must be in the container before it is returned, because the pager only keeps
        // the returned key.
        container.addView(layout)
        ivBanner.setOnClickListener {
            // With an empty link, a click does nothing.
            if (!TextUtils.isEmpty(banners[position].link)) {
                // A numeric link opens a detail dialog, anything else is opened as a URI
                try {
                    Log.i("CustomPagerAdapter", "click banner = " + banners[position].link)
                    // A link such as "42" opens the dialog for id 42. A non-numeric link throws
                    // NumberFormatException, and so does any failure inside showDialogDetail;
                    // either one falls through to the URI path.
                    val newsId: Int = banners[position].link.toInt()
                    Utils.showDialogDetail(newsId, context)
                } catch (e: Exception) {
                    Log.e("CustomPagerAdapter", "Exception = " + e.message)
                    try {
                        val uri = Uri.parse(banners[position].link)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // If no app can handle the URI, or the start fails in any other way, the
                        // error is only logged.
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        Log.i("CustomPagerAdapter", "ivBanner - click - Exception" + e.message)
                    }
                }
            }

        }


        return layout
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Removes the page view that instantiateItem returned as its key.
        container.removeView(obj as View)
    }


    override fun getItemPosition(`object`: Any): Int {
        // PagerAdapter's default is POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild
        // pages that already exist.
        return super.getItemPosition(`object`)
    }


    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The key is the page view itself, so identity is the match.
        return view === obj
    }
}
