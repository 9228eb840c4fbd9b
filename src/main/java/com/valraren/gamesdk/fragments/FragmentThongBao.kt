/*
 * Shows a self-rotating banner carousel with one dot per banner. When the view is created it asks
 * the network helper for banners. A successful response is parsed into a list, and a failure hands
 * over an empty list. addViewPager keeps only the banners whose time window covers now, then
 * builds the adapter and the dots. While the fragment is resumed, the handler runs a loop that
 * advances the pager every delay milliseconds. The loop, the page-change listener and addDot all
 * share page and pagerAdapter.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

import org.json.JSONObject

class FragmentThongBao : Fragment() {

    private val TAG = javaClass.simpleName
    private lateinit var mContext: Context
    private var mParent: View? = null
    private var preferenceHelper: SplayPrefHelper? = null

    //Viewpager
    private lateinit var viewPager: ViewPager
    /**
     * Index of the shown banner. The auto-advance loop writes it, and so does onPageSelected, so
     * after a manual swipe the rotation continues from the swiped page.
     */
    private var page: Int = 0
    /**
     * Milliseconds between auto-advances, and also between retries while no adapter exists yet.
     */
    private var delay = 3000
    private lateinit var pagerAdapter: CustomPagerAdapter
    private lateinit var layout_dot: LinearLayout
    private lateinit var dot: Array<TextView?>
    private lateinit var handler: Handler
    /**
     * The runnable posts itself again on every run, so the single post in onResume starts a loop
     * that only removeCallbacks in onPause ends.
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
            // Banners not loaded yet: try again on the next tick
            if (!::pagerAdapter.isInitialized) {
                handler.postDelayed(this, delay.toLong())
                return
            }
            // Wraps around to the first page. With 3 banners, count - 1 is 2, so pages go 0, 1, 2,
            // 0.
            if (pagerAdapter.count - 1 == page) {
                page = 0
            } else {
                page++
            }
            viewPager.setCurrentItem(page, true)
            handler.postDelayed(this, delay.toLong())
        }
    }
    private lateinit var nwHelper: SplayNetworkHelper
    private lateinit var mNetworkHelper: SplayNetworkHelper


    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Must be set before onCreateView, which passes it to SplayPrefHelper.
        mContext = activity!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_thongbao, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        // Volley delivers the response through a callback after this method returns, so viewPager
        // and layout_dot below are assigned before addViewPager reads them.
        requestDataBanner()
        viewPager = mParent!!.findViewById<ViewPager>(R.id.viewpager)
        layout_dot = mParent!!.findViewById<LinearLayout>(R.id.layout_dot)
        viewPager.clipToOutline = true
        // Created here, so onResume must run after onCreateView or the lateinit access fails.
        handler = Handler()
        return mParent
    }

    private fun requestDataBanner() {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataBanner(
            preferenceHelper!!.getServiceId(),
            onSuccessBanner(),
            onFailedBanner()
        )
    }

    private fun onSuccessBanner(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            Log.i("devuser", "onSuccessBanner = " + response.toString())
            var arrayList: ArrayList<Banner>? =
                SplayHelper.parseJsonObjectListUrlThongBao(response)
            // A null parse result leaves the adapter unset, so the runnable keeps rescheduling
            // without moving.
            arrayList?.let { addViewPager(it) }
        }
    }

    private fun onFailedBanner(): Response.ErrorListener {
        return Response.ErrorListener { error: VolleyError? ->
            Log.e("devuser", "onFailedBanner = " + error.toString())
            // An empty list makes addViewPager show its single default banner instead.
            var arrayList: ArrayList<Banner> = ArrayList<Banner>()
            addViewPager(arrayList)
        }
    }

    private fun addViewPager(arrayList: ArrayList<Banner>?) {
        // The default banner has start 0 and end 0. It always passes the time filter, because 0 is
        // never after now and an end of 0 counts as open-ended.
        if (arrayList != null && arrayList.size == 0) {
            Log.i(TAG, "addViewPager")
            arrayList.add(Banner(0, "https://i.imgur.com/SHA3xHZ.jpeg", "", 0L, 0L))

        }
        try {
            // The pager's size at the moment the response arrives is what the adapter receives.
            var width = viewPager.width
            var height = viewPager.height
            var arrayListBanner: ArrayList<Banner> = ArrayList<Banner>()
            if (arrayList != null) {
                for (banner in arrayList) {
                    // Keeps a banner when now >= start and (now <= end or end == 0). With start
                    // 100, end 200: now 150 is kept and now 250 is dropped. With end 0, now 250
                    // would be kept.
                    if (Utils.getLocalTimeSecond() >= banner.startDateInt && (Utils.getLocalTimeSecond() <= banner.endDateInt || banner.endDateInt == 0L)) {
                        arrayListBanner.add(banner)
                    }
                }
            }
            Log.i(TAG, "arrayListBanner.size = " + arrayListBanner.size)
            pagerAdapter = CustomPagerAdapter(
                activity!!, arrayListBanner, childFragmentManager,
                width, height
            )
            viewPager.adapter = pagerAdapter
            addDot(0, arrayListBanner)
            // Keeps page in step with swipes and redraws the dots for the newly selected page.
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {}
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(i: Int) {
                    page = i
                    addDot(page, arrayListBanner)
                }
            })

        } catch (ex: Exception) {
            Log.e(TAG, "Exception - addViewPager" + ex.message)
        }
    }

    /**
     * Rebuilds every dot on each call. It clears the layout, adds one gray bullet per banner, then
     * recolors only the dot at page_position.
     */
    private fun addDot(page_position: Int, arrayList: ArrayList<Banner>?) {
        try {
            dot = Array<TextView?>(arrayList!!.size) {
                TextView(activity)
            }
            this.layout_dot.removeAllViews()
            var i = 0
            var length = dot.size - 1
            while (i <= length) {
                // Skips creating views when the fragment is detached, because activity is then
                // null.
                if (activity != null) {
                    dot[i] = TextView(activity)
                    dot[i]!!.text = Html.fromHtml("&#8226;")
                    dot[i]!!.textSize = 45f
                    dot[i]!!.setTextColor(resources.getColor(R.color.gray))
                    layout_dot.addView(dot[i])
                }
                i++
            }

            // Marks the current page's dot with the selected color.
            if (activity != null) dot[page_position]!!.setTextColor(
                resources.getColor(
                    R.color.tintuc_unselect
                )
            )
        } catch (ex: java.lang.Exception) {
            Log.i(TAG, "addDot - Exception = " + ex.message)
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the rotation one delay after the fragment becomes visible.
        handler.postDelayed(runnable, delay.toLong())
    }

    override fun onPause() {
        super.onPause()
        // Stops the loop so the pager does not advance while the fragment is paused.
        handler.removeCallbacks(runnable)
    }
}
