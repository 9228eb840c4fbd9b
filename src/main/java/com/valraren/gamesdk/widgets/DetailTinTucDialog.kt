package com.valraren.gamesdk.widgets

import android.app.DialogFragment
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView

import com.valraren.gamesdk.fragments.Fragment_Detail
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.splay.R

/**
 * Hosts Fragment_Detail for the news item newsId, with the outer window made transparent so only
 * the inflated layout draws.
 */
class DetailTinTucDialog() : DialogFragment() {
    // The id is kept in the arguments, so the framework can recreate the dialog after a rotation
    // or a process restore.
    constructor(newsId: Int, mContext: Context) : this() {
        arguments = Bundle().apply { putInt("id", newsId) }
    }

    val newsId: Int get() = arguments.getInt("id")
    var txt_banner: TextView? = null
    private lateinit var frameLayout: FrameLayout

    private var mNetworkHelper: SplayNetworkHelper? = null
    private val TAG = DetailTinTucDialog::class.java.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_image_button, container, false)
        // The dialog and its window both exist by onCreateView, so the !! assertions hold here.
        val window: Window = dialog!!.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        frameLayout = view.findViewById(R.id.container_button_ingame)
        // Clips the nested fragment's content to the frame's outline shape.
        frameLayout.setClipToOutline(true)

        replaceFragmentRegister()
        return view
    }

    private fun replaceFragmentRegister() {
        val ft = childFragmentManager.beginTransaction()

        //Bundle duoc gui den Fragment_Detail
        val bundle = Bundle()
        // Fragment_Detail reads the item under the key "id".
        bundle.putInt("id", newsId)
        //Khoi tao duoc detailFragment
        val detailFragment = Fragment_Detail()
        detailFragment.arguments = bundle
        // The child fragment manager ties the nested fragment's lifecycle to this dialog.
        ft.replace(R.id.container_button_ingame, detailFragment)
        ft.commit()
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
}
