/*
 * Shows a list of event items fetched over the network and opens a detail view for a tapped item.
 * onCreateView wires the views and starts the request, and the success listener fills listTinTuc
 * and shows either the list or the empty-state text. Tapping an item adds a detail fragment on the
 * back stack, records the item as opened in shared preferences and recomputes the stored count of
 * unopened items.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.android.volley.Response
import com.valraren.gamesdk.adapter.TintucAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R
import org.json.JSONObject

class FragmentSuKien : Fragment() {
    private lateinit var mContext: Context
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var nwHelper: SplayNetworkHelper
    private var mParent: View? = null
    private lateinit var listTinTuc :ArrayList<Tintuc>
    private lateinit var tintucAdapter :TintucAdapter
    private lateinit var lvTintuc: ListView
    private lateinit var tvSuKien: TextView
    private var preferenceHelper: SplayPrefHelper? = null
    private val TAG = javaClass.simpleName

    /**
     * The Activity passed here is kept as mContext, which onCreateView needs for the preference
     * helper, so attach has to happen before view creation.
     */
    override fun onAttach(context: Activity?) {
        super.onAttach(context)
        this.mContext = context!!
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mParent = inflater.inflate(R.layout.fragment_sukien, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        lvTintuc=mParent!!.findViewById(R.id.lvTintuc)
        tvSuKien = mParent!!.findViewById(R.id.tvSuKien)
        // The request is asynchronous; listTinTuc and tintucAdapter stay uninitialised until the
        // success listener runs, so getlistItem and countSukien depend on it having run first.
        requestData()
        lvTintuc.setOnItemClickListener { adapterView, view, i, l ->
            var tintuc: Tintuc = listTinTuc.get(i)
            Log.i("dev_log", "id = " + tintuc.mId)
            showDetail(tintuc.mId)

        }
        return mParent

    }

    private fun showDetail(id :Int) {
        val transaction = childFragmentManager.beginTransaction()

        val bundle = Bundle()
        bundle.putInt("id", id)
        val detailFragment = Fragment_Detail()
        detailFragment.arguments = bundle
        transaction.add(R.id.container_button_ingame, detailFragment).addToBackStack(null)

        // Writing the item's id under its own id as key marks it opened; countSukien tests exactly
        // that equality.
        SharedPrefHelper.writeInteger(activity!! ,"" +id, id)
        tintucAdapter.notifyDataSetChanged()
        countSukien()
        transaction.commit()
    }

    private fun requestData(){
        Log.i("dev_log", "requestData - FragmentSuKien")
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataSukien(preferenceHelper!!.getServiceId(), onSuccessSuKien(), onFailedSuKien())
    }

    private fun onSuccessSuKien() = Response.Listener<JSONObject> { response ->
        Log.i("dev_log", "onSuccessSuKien = " + response)
        listTinTuc = SplayHelper.parseJsonObjectSukien(response)

        if (listTinTuc.size > 0) {
            lvTintuc.setVisibility(View.VISIBLE)
            tvSuKien.setVisibility(View.GONE)
            // When the fragment has no activity any more, the visibility changes above still apply
            // but no adapter is created.
            tintucAdapter = TintucAdapter(activity ?: return@Listener, listTinTuc)
            lvTintuc.setAdapter(tintucAdapter)
        } else {
            lvTintuc.setVisibility(View.GONE)
            tvSuKien.setVisibility(View.VISIBLE)
        }
    }

    fun getlistItem():Int{
        Log.i("dev_log", "getlistItem = " +listTinTuc.size)
        return listTinTuc.size
    }

    private fun onFailedSuKien() = Response.ErrorListener { error ->
        Log.e("dev_log", "onFailedSuKien = " +error)
    }

    /**
     * Counts opened items and stores the unopened remainder, e.g. 5 items with 2 marked opened
     * give count_sukien 3. An item whose id is 0 matches the read default of 0 and counts as
     * opened without being tapped.
     */
    private fun countSukien() {
        // count_sukien
        var count : Int = 0
        for (item in listTinTuc) {
            val id = SharedPrefHelper.readInteger(activity, "" +item.mId , 0)
            if (id == item.mId) {
                count ++
            }
        }

        SharedPrefHelper.writeInteger(activity!!, "count_sukien" , listTinTuc.size-count)
        Log.i("abd", "count_sukien = " + count)
    }

    override fun onResume() {
        super.onResume()
        Log.i("abd", "vao day di")
    }


}
