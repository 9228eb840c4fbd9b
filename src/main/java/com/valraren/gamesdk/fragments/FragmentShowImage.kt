/*
 * Shows a pager of banner images in a dialog and lets the user hide a banner for the current day.
 * onCreateView binds the views and fires a Volley banner request. The success listener resets the
 * hide flags when the stored date is not today, keeps unhidden banners, and hands them to
 * addViewPager, which keeps only banners inside their start/end window and builds the pager and
 * dots. The page index is shared by the back/next buttons, the page-change listener, the checkbox
 * and the auto-advance runnable, which runs only between onResume and onPause.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.DialogFragment
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.android.volley.Response
import com.valraren.gamesdk.adapter.CustomPagerAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import org.json.JSONObject

class FragmentShowImage : Fragment() {

    private val TAG = this::class.java.simpleName
    /**
     * Passed to the banner parser; onCreate replaces it with the "local" argument, keeping 4 when
     * the argument is absent.
     */
    private var local = 4

    private lateinit var mContext: Context
    private lateinit var mParent: View
    private lateinit var viewPager: ViewPager
    private lateinit var layout_dot: LinearLayout
    private lateinit var dot: Array<TextView>
    private lateinit var nwHelper: SplayNetworkHelper
    private var preferenceHelper: SplayPrefHelper? = null
    private lateinit var pagerAdapter: CustomPagerAdapter
    private lateinit var handler: Handler
    /**
     * Index of the page shown; every navigation path reads or writes it, so it must track the
     * pager.
     */
    private var page = 0
    /**
     * Auto-advance interval in milliseconds, so 10000 gives one page turn every 10 seconds.
     */
    private var delay = 10000

    /**
     * After addViewPager this is the list the pager shows, so the checkbox can index it by page.
     */
    private lateinit var listItem: ArrayList<Banner>
    private lateinit var btn_close: ImageButton
    private lateinit var btn_back: ImageButton
    private lateinit var btn_next: ImageButton
    private lateinit var cb_check_show_image: CheckBox
    private lateinit var rl_show_image: RelativeLayout

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_show_image, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.instance!!

        Log.i(TAG, "onCreateView")
        // Volley delivers responses on the main thread after this method returns, so the views
        // bound below exist when the listeners run.
        requestDataBanner()


        // Bind layout
        viewPager = mParent.findViewById(R.id.viewpager)
        layout_dot = mParent.findViewById(R.id.layout_dot)
        btn_close = mParent.findViewById(R.id.btn_close)
        btn_back = mParent.findViewById(R.id.btn_back)
        btn_next = mParent.findViewById(R.id.btn_next)
        cb_check_show_image = mParent.findViewById(R.id.cb_check_show_image)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        rl_show_image = mParent.findViewById(R.id.rl_show_image)

        // Bind listener
        btn_close.setOnClickListener {

            Log.i(TAG, "btn_close")
            // Closing dismisses the enclosing dialog found by its tag; if no fragment has that
            // tag, nothing happens.
            val fm = activity.fragmentManager
            val prev = fm.findFragmentByTag("TAG_DIALOG")
            prev?.let { it1 -> (it1 as DialogFragment).dismiss()  }
            Log.i(TAG, "btn_close 1")
        }

        btn_back.setOnClickListener {
            // Back stops at the first page and does not wrap, unlike the auto-advance runnable.
            if (page > 0) {
                page -= 1
                viewPager.setCurrentItem(page, true)
            }
        }

        btn_next.setOnClickListener {
            // The upper bound is the dot count, which equals the shown banner count; with 3
            // banners next stops at page 2.
            if (page < dot.size - 1) {
                page += 1
                viewPager.setCurrentItem(page, true)
            }
        }

        // Checking writes 1 under the key userId_bannerId, which makes onSuccessBanner skip that
        // banner on later loads that day. Unchecking writes 0. An out-of-range page is caught and
        // only logged.
        cb_check_show_image.setOnCheckedChangeListener { buttonView, isChecked ->
            try {
                if (isChecked) {
                    Log.i(TAG, "vao 4 btn_close = ${preferenceHelper!!.userId}_${listItem[page].id}")
                    SharedPrefHelper.writeInteger(mContext, "${preferenceHelper!!.userId}_${listItem[page].id}", 1)
                } else {
                    Log.i(TAG, "vao 5 btn_close = ${preferenceHelper!!.userId}_${listItem[page].id}")
                    SharedPrefHelper.writeInteger(mContext, "${preferenceHelper!!.userId}_${listItem[page].id}", 0)
                }
            } catch (e: Exception) {
                Log.i(TAG, "setOnCheckedChangeListener = ${e.message}")
            }
        }

        viewPager.clipToOutline = true
        // Created here because onResume posts to it, and onCreateView always runs before onResume.
        handler = Handler()
        return mParent
    }

    private fun requestDataBanner() {
        // The success and error listeners are built once per request and both end in addViewPager.
        nwHelper.requestDataBanner(preferenceHelper!!.serviceId, onSuccessBanner(), onFailedBanner())
    }

    private fun onSuccessBanner(): Response.Listener<JSONObject> {
        return Response.Listener {
            Log.i(TAG, "onSuccessBanner = $it")
            // The parsed list depends on local; an empty result leaves the pager unset.
            val listUrlThongBao = SplayHelper.parseJsonObjectListUrlShowImage(local, it)
            if (listUrlThongBao.size > 0) {
                Log.i(TAG, "listUrlThongBao = ${listUrlThongBao.size}")
                listItem = arrayListOf()
                // When the stored date differs from today, today's date is stored and every banner
                // flag is reset to 0. A hide therefore lasts only until the date changes.
                if (!TextUtils.equals(SharedPrefHelper.readString(mContext, "${preferenceHelper!!.userId}_KEY_TIMER", ""), Utils.getDate(Utils.localTime))) {
                    SharedPrefHelper.writeString(mContext, "${preferenceHelper!!.userId}_KEY_TIMER", Utils.getDate(Utils.localTime))
                    for (banner in listUrlThongBao) {
                        SharedPrefHelper.writeInteger(mContext, "${preferenceHelper!!.userId}_${banner.id}", 0)
                    }
                }
                for (banner in listUrlThongBao) {
                    Log.i(TAG, "vao 1 ${preferenceHelper!!.userId}_${banner.id}")
                    // A missing key reads as 0, so a banner never seen before is shown.
                    if (SharedPrefHelper.readInteger(mContext, "${preferenceHelper!!.userId}_${banner.id}", 0) == 0) {
                        listItem.add(banner)
                        Log.i(TAG, "vao 2 ")
                    }
                }
                Log.i(TAG, "listItem = ${listItem.size}")
                addViewPager(listItem)
            }
        }
    }

    private fun onFailedBanner(): Response.ErrorListener {
        return Response.ErrorListener {
            Log.e("jdoe", "onFailedBanner = $it")
            // A failed request passes an empty list, which finishes the activity and dismisses the
            // dialog below.
            addViewPager(ArrayList())
        }
    }

    private fun addViewPager(arrayList: ArrayList<Banner>?) {
        try {

            // Finishing does not return early: an empty list also produces an empty filtered list
            // and reaches the else branch that dismisses the dialog.
            if (arrayList != null && arrayList.isEmpty()) {
                activity?.finish()
            } else {
                viewPager.setBackground(activity.resources.getDrawable(R.drawable.custom_border_thongbao))
            }

            // The current pixel size of the pager is handed to the adapter when it is built.
            val w = viewPager.width
            val h = viewPager.height

            val arrayListBanner = ArrayList<Banner>()
            arrayList!!.forEach {
                Log.i(TAG, "Utils.getLocalTime() = ${Utils.localTime}")
                Log.i(TAG, "it.startDateInt = ${it.startDateInt}")
                Log.i(TAG, "it.endDateInt = ${it.endDateInt}")
                // A banner stays when now falls inside its window, for example start 100, end 200,
                // now 150. An end of 0 means no end date.
                if (Utils.localTimeSecond >= it.startDateInt && (Utils.localTimeSecond <= it.endDateInt || it.endDateInt == 0L)) {
                    arrayListBanner.add(it)
                }
            }

            if (arrayListBanner.size > 0) {
                rl_show_image.visibility = View.VISIBLE
                // The checkbox flags the banner on the shown page, so it indexes the shown list.
                listItem = arrayListBanner
                Log.i(TAG, "arrayListBanner = ${arrayListBanner.size}")
                pagerAdapter = CustomPagerAdapter(activity, arrayListBanner, activity.fragmentManager, w, h)
                viewPager.adapter = pagerAdapter
                // Starts with the first dot highlighted, matching the pager's initial page.
                addDot(0, arrayListBanner)

                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    override fun onPageSelected(position: Int) {
                        // Keeps page in step with swipes, so the buttons, checkbox and runnable
                        // act on the visible banner.
                        page = position
                        addDot(page, arrayListBanner)
                    }

                    override fun onPageScrollStateChanged(state: Int) {

                    }
                })

                viewPager.setOnClickListener(AddViewPagerOnClickListener())
            } else {
                rl_show_image.visibility = View.GONE
                val fm = activity.fragmentManager
                val prev = fm.findFragmentByTag("TAG_DIALOG")
                prev?.let { it1 -> (it1 as DialogFragment).dismiss()  }
            }
        } catch (e: Exception) {
            Log.i(TAG, "addViewPager - Exception =${e.message}")
        }

    }

    /**
     * Rebuilds every dot on each call rather than recoloring: all gray, the selected one in the
     * highlight color. It then unchecks the box. If the box was checked, its listener runs and
     * writes 0 for the banner now at page.
     */
    private fun addDot(page_position: Int, arrayList: ArrayList<Banner>?) {
        try {
            dot = Array(arrayList!!.size, {TextView(activity)})
            layout_dot.removeAllViews()
            for (i in dot.indices) {
                if (activity!=null) {
                    dot[i] = TextView(activity)
                    // Renders a bullet character as the dot glyph.
                    dot[i].text = Html.fromHtml("&#8226;")
                    dot[i].textSize = 45f
                    dot[i].setTextColor(resources.getColor(R.color.gray))
                    layout_dot.addView(dot[i])
                }
            }
            if (activity!=null) {
                Log.i(TAG, "vao 3 ")
                // Throws when page_position is outside the dot array; the catch below only logs
                // it.
                dot[page_position].setTextColor(resources.getColor(R.color.tintuc_unselect))
                cb_check_show_image.isChecked = false
            }
        } catch (e: Exception) {
            Log.e(TAG, "addDot - Exception" + e.message)
        }

    }

    // Clicks on the pager itself trigger no action
    inner class AddViewPagerOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the auto-advance cycle; it is removed again in onPause, so no turns happen while
        // paused.
        handler.postDelayed(runnable, delay.toLong())
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
    }

    /**
     * Each run posts itself again after delay, keeping one pending tick while resumed.
     */
    var runnable: Runnable = object : Runnable {
        override fun run() {
            // Banners not loaded yet: try again on the next tick
            if (!::pagerAdapter.isInitialized) {
                handler.postDelayed(this, delay.toLong())
                return
            }
            // With 3 banners, page goes 0, 1, 2, then back to 0.
            if (pagerAdapter.count - 1 == page) {
                page = 0
            } else {
                page += 1
            }
            viewPager.setCurrentItem(page, true)
            // Reschedules after moving, so the loop continues until onPause removes it.
            handler.postDelayed(this, delay.toLong())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // Reads the value for the parser before onCreateView sends the request.
            local = bundle.getInt("local", 4)
            Log.i(TAG, "local = $local")
        }
    }
}
