/*
 * Shows a list of game news items fetched from the network, and opens a detail fragment when one
 * is tapped. onCreateView inflates the layout, starts the request and wires the click handler. The
 * success listener parses the JSON reply into listTinTuc, then either fills the list through
 * TintucGameAdapter or shows the empty-text view. Tapping an item stores a per-item read marker in
 * shared preferences, recounts the unread items and adds the detail fragment on the child back
 * stack.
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
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.android.volley.Response
import com.valraren.gamesdk.adapter.TintucGameAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R

import java.util.ArrayList

import org.json.JSONObject

class FragmentTinTucGame : Fragment() {
    private val TAG = javaClass.simpleName

    private var mParent: View? = null

    /**
     * Set in onAttach, which runs before onCreateView, so it is ready when the preference helper
     * is fetched there.
     */
    private lateinit var mContext: Context

    private lateinit var mNetworkHelper: SplayNetworkHelper

    private lateinit var nwHelper: SplayNetworkHelper

    private var preferenceHelper: SplayPrefHelper? = null

    private lateinit var lvTintuc: ListView

    private lateinit var tintucAdapter: TintucGameAdapter

    /**
     * Assigned only in the success listener. The click handler indexes into it, which works
     * because rows exist only after that listener has built the adapter from this same list.
     */
    private lateinit var listTinTuc: ArrayList<Tintuc>

    private lateinit var tvTinTuc: TextView


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_tintucgame, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        lvTintuc = mParent!!.findViewById(R.id.lvTintuc)
        tvTinTuc = mParent!!.findViewById(R.id.tvTinTuc)
        requestData()
        lvTintuc.onItemClickListener = AdapterView.OnItemClickListener() { parent, view, position, id ->
            val tintuc = listTinTuc[position]
            Log.i("sonnt", "id = " + tintuc.mId)
            showDetail(tintuc.mId)
        }
        return mParent
    }

    private fun showDetail(id_tintuc : Int) {
        val transaction = childFragmentManager.beginTransaction()
        val bundle = Bundle()
        // The item id reaches the detail fragment as the argument "id".
        bundle.putInt("id", id_tintuc)
        val fragment_detail = Fragment_Detail()
        fragment_detail.arguments = bundle
        // Placed in container_button_ingame and pushed on the child back stack, so popping that
        // stack removes the detail view again.
        transaction.add(R.id.container_button_ingame, fragment_detail).addToBackStack(null)
        // The read marker is written before countTintuc runs, so the item just opened is already
        // counted as read. For example, with 5 items of which 2 were opened before, this tap makes
        // the stored unread count 2.
        SharedPrefHelper.writeInteger(activity!!, "$id_tintuc", id_tintuc)
        tintucAdapter.notifyDataSetChanged()
        countTintuc()
        transaction.commit()
    }

    private fun requestData() {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDataTinTuc(preferenceHelper!!.serviceId, onSuccessTinTuc(), onFailedTinTuc())
    }

    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener<JSONObject> { response ->
            Log.i("sonnt", "onSuccessTinTuc = $response")
            listTinTuc = SplayHelper.parseJsonObjectTinTuc(response)
            if (listTinTuc.size > 0) {
                lvTintuc.visibility = View.VISIBLE
                tvTinTuc.visibility = View.GONE
                // A fragment already detached when the response arrives has no list to fill.
                tintucAdapter = TintucGameAdapter(activity ?: return@Listener, listTinTuc)
                lvTintuc.adapter = tintucAdapter
            } else {
                lvTintuc.visibility = View.GONE
                tvTinTuc.visibility = View.VISIBLE
            }

        }
    }

    private fun onFailedTinTuc(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.e("sonnt", "onFailedTinTuc = $error")
        }
    }

    private fun countTintuc(){
        // An item counts as read when its id was stored under its own id
        var count = 0
        var j = 0
        while(j < listTinTuc.size){
            val value = SharedPrefHelper.readInteger(activity, "" + listTinTuc[j].mId, 0)
            if (value == listTinTuc[j].mId){
                count += 1
            }
            j += 1
        }
        // Stores the unread total under "count_tintuc": 6 items with 4 matching markers gives 2.
        SharedPrefHelper.writeInteger(activity!!, "count_tintuc", listTinTuc.size - count)
        Log.i("abd", "count_sukien = $count")
    }

    override fun onResume() {
        super.onResume()
        Log.i("abd", "vao day di")
    }
}
