/*
 * Builds guild ranking rows from BXHBangHoi entries on the same item_bxh layout and rank styling
 * that BXHAdapter uses. Each getView call inflates a new row, colours it by rank parity and draws
 * the rank as an image (ranks 1 to 3 in landscape) or as sized text (portrait). Unlike BXHAdapter,
 * the rank is the entry's position plus one, and power always goes to txtLucChien. Level and ceo
 * change columns between orientations. The context must be an Activity, because it is cast to one
 * to read the orientation.
 */
package com.valraren.gamesdk.adapter

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.valraren.gamesdk.models.BXHBangHoi
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

class BXHBangHoiAdapter(private val mContext: Context, private val mListBXHBangHoi: ArrayList<BXHBangHoi>) : BaseAdapter() {
    private var count_number: Int = 0
    /**
     * The number of rows equals the list size.
     */
    override fun getCount(): Int {
        return mListBXHBangHoi.size
    }

    override fun getItem(i: Int): Any {
        return mListBXHBangHoi[i]
    }

    /**
     * Every row reports id 0.
     */
    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val layoutInflater =
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A fresh row is inflated per call; the view parameter is shadowed and not reused.
        val view = layoutInflater.inflate(R.layout.item_bxh, viewGroup, false)
        val ivHang = view.findViewById<ImageView>(R.id.ivHang)
        val rlIvHang = view.findViewById<RelativeLayout>(R.id.rlIvHang)
        val txtHang = view.findViewById<TextView>(R.id.txtHang)
        val txtMaychu = view.findViewById<TextView>(R.id.txtMaychu)
        val txtName = view.findViewById<TextView>(R.id.txtName)
        val txtLucChien = view.findViewById<TextView>(R.id.txtLucChien)
        val txtCap = view.findViewById<TextView>(R.id.txtCap)
        val txtVip = view.findViewById<TextView>(R.id.txtVip)
        val llBXH = view.findViewById<LinearLayout>(R.id.llBXH)

        // Made visible up front because the landscape branch may hide it.
        txtHang.visibility = View.VISIBLE
        // The position is 0-based here: position 0 becomes rank 1, so it gets color_bxh_1 and, in
        // landscape, the untitled_1_03 image.
        val rank = 1 + mListBXHBangHoi[i].position
        if (rank % 2 == 0) {
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_2))
        } else {
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_1))
        }
        // In landscape, ranks 1 to 3 show their drawable and hide the number; other ranks show the
        // number.
        if (Utils.getScreenOrientation(mContext as Activity) == Configuration.ORIENTATION_LANDSCAPE){
            when (rank) {
                1 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background =
                        mContext.resources!!.getDrawable(R.drawable.untitled_1_03)
                }
                2 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background =
                        mContext.resources!!.getDrawable(R.drawable.untitled_1_07)
                }
                3 -> {
                    txtHang.visibility = View.GONE
                    rlIvHang.visibility = View.VISIBLE
                    ivHang.background =
                        mContext.resources!!.getDrawable(R.drawable.untitled_1_05)
                }
                else -> {
                    txtHang.text = "$rank"
                }
            }
        }else {
            // In portrait the number shows at 50sp for ranks 1 to 3 and 30sp otherwise.
            if (rank == 1 || rank == 2 || rank == 3){
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50f)
            }else {
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            }
            txtHang.text = "$rank"
        }
        txtMaychu.text = mListBXHBangHoi[i].serverName
        txtName.text = mListBXHBangHoi[i].name
        // Power goes in the same column in both orientations, formatted with "." as the grouping
        // separator.
        txtLucChien.text = Utils.convertMoneyToString(mListBXHBangHoi[i].power, ".")
        // Landscape puts level in txtCap and ceo in txtVip; portrait swaps them, putting ceo in
        // txtCap and level, with a label, in txtVip.
        if (Utils.getScreenOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
            txtCap.text = "${mListBXHBangHoi[i].level}"
            txtVip.text = mListBXHBangHoi[i].ceo
        }else{
            val ivIconVip = view.findViewById<ImageView>(R.id.ivIconVip)
            // The icon is set only in portrait, using vector_9 rather than the vector_bxh that
            // BXHAdapter uses.
            ivIconVip.background = mContext.resources.getDrawable(R.mipmap.vector_9)
            txtCap.text = "${mListBXHBangHoi[i].ceo}"
            txtVip.text = "Cấp bang: ${mListBXHBangHoi[i].level}"
        }

        return view
    }

}
