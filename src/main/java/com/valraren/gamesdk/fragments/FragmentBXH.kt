/*
 * onCreateView wires the tabs from the config flags, asks for the server list and opens the first
 * enabled tab. Tab clicks and spinner changes go through requestData, which calls the guild or the
 * player endpoint for currentTab and serverId. Each listener is built with the tab and server it
 * was requested for and compares them with the current fields when the reply arrives. showList
 * then switches between the list and the no-ranking text.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.Response
import com.valraren.gamesdk.adapter.BXHAdapter
import com.valraren.gamesdk.adapter.BXHBangHoiAdapter
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.Server
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.splay.R

import org.json.JSONObject

/**
 * The ranking tab of the in-game menu. A spinner picks the server ("all servers" first, id 0);
 * the sub-tabs that the app config enables ("rankPower", "rankLevel", "rankGroup") show the
 * player ranking by power or by level, or the guild ranking, for that server.
 */
class FragmentBXH : Fragment() {
    private val TAG = javaClass.simpleName
    private var mParent: View? = null
    private lateinit var mContext: Context
    private lateinit var nwHelper: SplayNetworkHelper
    private var preferenceHelper: SplayPrefHelper? = null
    private lateinit var spinnerServer: Spinner
    private lateinit var txtTabPower: TextView
    private lateinit var txtTabLevel: TextView
    private lateinit var txtTabGroup: TextView
    private lateinit var lvBXH: ListView
    private lateinit var tvBXH: TextView
    private var listServer = ArrayList<Server>()
    /**
     * Stays 0 until the player picks another server, so the first ranking is for the id-0 entry
     * even before the server list arrives.
     */
    private var serverId = 0
    /**
     * 0 means no tab is chosen; requestData sends nothing then.
     */
    private var currentTab = 0

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_bxh, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        // Throws if the network helper has not been created before this view is built.
        nwHelper = SplayNetworkHelper.instance!!
        spinnerServer = mParent!!.findViewById(R.id.spinnerServer)
        txtTabPower = mParent!!.findViewById(R.id.txtTabPower)
        txtTabLevel = mParent!!.findViewById(R.id.txtTabLevel)
        txtTabGroup = mParent!!.findViewById(R.id.txtTabGroup)
        lvBXH = mParent!!.findViewById(R.id.lvBXH)
        tvBXH = mParent!!.findViewById(R.id.tvBXH)

        // A ranking the config does not enable has no tab; the first enabled one opens.
        var firstTab = 0
        // The list order decides which tab wins: with power off and level and group on, firstTab
        // ends as 2.
        for ((tab, key) in listOf(
            Pair(TYPE_POWER, Constants.RANK_POWER),
            Pair(TYPE_LEVEL, Constants.RANK_LEVEL),
            Pair(TYPE_GROUP, Constants.RANK_GROUP)
        )) {
            val tabView = tabView(tab)
            if (SharedPrefHelper.readBoolean(mContext, key, false)) {
                tabView.setOnClickListener { selectTab(tab) }
                // Tab values start at 1, so 0 still means that none has been found.
                if (firstTab == 0) {
                    firstTab = tab
                }
            } else {
                tabView.visibility = View.GONE
            }
        }

        spinnerServer.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions match listServer because the adapter is built from listServer in the
                // same order.
                val selected = listServer[position].serverId
                // Selecting the server already shown sends no request, as when the spinner reports
                // its first item after the adapter is set and that item's id equals serverId.
                if (selected != serverId) {
                    serverId = selected
                    requestData()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Runs beside the first tab request; a failure leaves listServer empty.
        nwHelper.requestDataBXHServer(preferenceHelper!!.serviceId, onSuccessServer(), onFailedServer())

        if (firstTab != 0) {
            selectTab(firstTab)
        } else {
            // No ranking is enabled, so the empty text shows at once.
            showList(null)
        }
        return mParent
    }

    private fun tabView(tab: Int): TextView {
        return when (tab) {
            TYPE_POWER -> txtTabPower
            TYPE_LEVEL -> txtTabLevel
            else -> txtTabGroup
        }
    }

    private fun selectTab(tab: Int) {
        currentTab = tab
        val unfocus = mContext.resources.getColor(R.color.txt_unfocus)
        for (other in listOf(TYPE_POWER, TYPE_LEVEL, TYPE_GROUP)) {
            tabView(other).setTextColor(if (other == tab) Color.WHITE else unfocus)
        }
        requestData()
    }

    private fun requestData() {
        val serviceId = preferenceHelper!!.serviceId
        if (currentTab == TYPE_GROUP) {
            nwHelper.requestDataBXHBangHoi(serverId, serviceId, onSuccessBangHoi(serverId), onFailedBXH(TYPE_GROUP, serverId))
        } else if (currentTab != 0) {
            nwHelper.requestDataBXHLucChien(currentTab, serverId, serviceId, onSuccessBXH(currentTab, serverId), onFailedBXH(currentTab, serverId))
        }
    }

    private fun onSuccessServer() = Response.Listener<JSONObject> { response ->
        Log.i(TAG, "onSuccessServer = $response")
        // A reply that comes after the fragment is detached is ignored, since the adapter needs an
        // activity.
        val activity = activity ?: return@Listener
        // Replaces the list that the spinner positions index into.
        listServer = SplayHelper.parseJsonObjectBXHServer(response)
        val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, listServer.map { it.serverName })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerServer.adapter = adapter
    }

    /**
     * A reply, or a failure, for a tab or server that the player has left since the request is
     * dropped.
     */
    private fun onSuccessBXH(type: Int, server: Int) = Response.Listener<JSONObject> { response ->
        Log.i(TAG, "onSuccessBXH = $response")
        val activity = activity ?: return@Listener
        // For example, power is asked for server 5 and the player switches to level before the
        // reply; type 1 is not currentTab 2, so the power list is not shown.
        if (type != currentTab || server != serverId) return@Listener
        val list = SplayHelper.parseJsonObjectBXH(response)
        // An empty ranking shows the no-ranking text.
        showList(if (list.size > 0) BXHAdapter(activity, list, type) else null)
    }

    private fun onSuccessBangHoi(server: Int) = Response.Listener<JSONObject> { response ->
        Log.i(TAG, "onSuccessBangHoi = $response")
        val activity = activity ?: return@Listener
        // The guild listener carries only the server, since its tab is always TYPE_GROUP.
        if (currentTab != TYPE_GROUP || server != serverId) return@Listener
        val list = SplayHelper.parseJsonObjectBXHBangHoi(response)
        showList(if (list.size > 0) BXHBangHoiAdapter(activity, list) else null)
    }

    /**
     * Without the server list only "all servers" is ranked; the spinner stays empty.
     */
    private fun onFailedServer() = Response.ErrorListener { error ->
        Log.e(TAG, "onFailedServer = $error")
    }

    private fun onFailedBXH(type: Int, server: Int) = Response.ErrorListener { error ->
        Log.e(TAG, "onFailedBXH = $error")
        // Stale failures are ignored so that they cannot hide a list that a later request has
        // filled.
        if (activity == null || type != currentTab || server != serverId) return@ErrorListener
        showList(null)
    }

    /**
     * A null adapter shows tvBXH, the no-ranking text, in place of the list.
     */
    private fun showList(adapter: BaseAdapter?) {
        if (adapter != null) {
            // Each ranking shown gets a new adapter, and the old one is dropped.
            lvBXH.adapter = adapter
            lvBXH.visibility = View.VISIBLE
            tvBXH.visibility = View.GONE
        } else {
            lvBXH.visibility = View.GONE
            tvBXH.visibility = View.VISIBLE
        }
    }

    /**
     * Values start at 1 so that 0 stays free for "no tab" in currentTab and firstTab.
     */
    companion object {
        // The ranking type sent to the server and handed to BXHAdapter, which puts power first
        // for 1.
        private const val TYPE_POWER = 1
        private const val TYPE_LEVEL = 2
        private const val TYPE_GROUP = 3
    }
}
