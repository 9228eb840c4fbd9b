/*
 * onCreateView binds the two tab labels and opens currentTab; selectTab swaps the child list,
 * recolours the labels and refreshes both badges. The badges are also reread on each resume and,
 * between onResume and onPause, whenever either count key changes, so they stay current while a
 * list is open.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R

/**
 * The news tab of the in-game menu: two sub-tabs, news (FragmentTinTucGame) and events
 * (FragmentSuKien), shown one at a time in container_tintuc. Each sub-tab shows the unread count
 * that its list stores under "count_tintuc" or "count_sukien".
 */
class FragmentTinTucJava : Fragment() {
    private val TAG = javaClass.simpleName
    private var mParent: View? = null
    private lateinit var mContext: Context
    private lateinit var txtTabTinTuc: TextView
    private lateinit var txtTabSuKien: TextView
    private lateinit var txtCountTinTuc: TextView
    private lateinit var txtCountSuKien: TextView
    /**
     * Kept by the instance, so a rebuilt view reopens the tab chosen last rather than news.
     */
    private var currentTab = TAB_TINTUC

    // The lists write their counts when an item is opened; the badges follow the writes.
    // Kept in a field because SharedPreferences holds its listeners weakly.
    private val countListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == Constants.COUNT_TINTUC || key == Constants.COUNT_SUKIEN) {
            // Rereads both counts, whichever key changed.
            showCounts()
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Set here because onCreateView and the count reads need it first.
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_tintuc_java, container, false)
        txtTabTinTuc = mParent!!.findViewById(R.id.txtTabTinTuc)
        txtTabSuKien = mParent!!.findViewById(R.id.txtTabSuKien)
        txtCountTinTuc = mParent!!.findViewById(R.id.txtCountTinTuc)
        txtCountSuKien = mParent!!.findViewById(R.id.txtCountSuKien)
        txtTabTinTuc.setOnClickListener { selectTab(TAB_TINTUC) }
        txtTabSuKien.setOnClickListener { selectTab(TAB_SUKIEN) }
        selectTab(currentTab)
        return mParent
    }

    /**
     * Each call puts a new list into container_tintuc, so selecting a tab again reloads it.
     */
    private fun selectTab(tab: Int) {
        currentTab = tab
        try {
            // The child manager ties the lists to this fragment, so they go when it goes.
            val transaction = childFragmentManager.beginTransaction()
            val mFragment = if (tab == TAB_SUKIEN) FragmentSuKien() else FragmentTinTucGame()
            transaction.replace(R.id.container_tintuc, mFragment)
            transaction.commit()
        } catch (e: Exception) {
            // commit throws IllegalStateException once state has been saved; the error is logged,
            // and the labels and badges below still update.
            Log.e(TAG, "selectTab - Exception = " + e.message)
        }
        val unfocus = mContext.resources.getColor(R.color.txt_unfocus)
        txtTabTinTuc.setTextColor(if (tab == TAB_TINTUC) Color.WHITE else unfocus)
        txtTabSuKien.setTextColor(if (tab == TAB_SUKIEN) Color.WHITE else unfocus)
        showCounts()
    }

    private fun showCounts() {
        // An unset count reads 0, so each badge stays hidden until its list writes a number.
        showCount(txtCountTinTuc, SharedPrefHelper.readInteger(mContext, Constants.COUNT_TINTUC, 0))
        showCount(txtCountSuKien, SharedPrefHelper.readInteger(mContext, Constants.COUNT_SUKIEN, 0))
    }

    private fun showCount(badge: TextView, count: Int) {
        // Zero or below hides the badge; 3 shows "3".
        if (count > 0) {
            badge.text = "$count"
            badge.visibility = View.VISIBLE
        } else {
            badge.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // This must be the same file and mode that SharedPrefHelper writes to, or the listener
        // never hears the count writes.
        mContext.getSharedPreferences(SharedPrefHelper.PREF_NAME, SharedPrefHelper.MODE)
            .registerOnSharedPreferenceChangeListener(countListener)
        // Catches counts written while the fragment was paused, when no listener was registered.
        showCounts()
    }

    override fun onPause() {
        mContext.getSharedPreferences(SharedPrefHelper.PREF_NAME, SharedPrefHelper.MODE)
            .unregisterOnSharedPreferenceChangeListener(countListener)
        super.onPause()
    }

    companion object {
        /**
         * News is the default tab.
         */
        private const val TAB_TINTUC = 0
        private const val TAB_SUKIEN = 1
    }
}
