/*
 * Builds the rows of a ranking list from BXH entries, one freshly inflated item_bxh view per
 * getView call. Each row's background alternates on the entry's position, and the rank cell is
 * drawn from that position: in landscape, ranks 1 to 3 show a drawable instead of a number, and in
 * portrait the top three get larger text. Server and role names are always filled in. Power, level
 * and vip go to different columns, with different labels, depending on orientation and on
 * rankingType. The orientation is read through Utils.getScreenOrientation on the context cast to
 * Activity, so the adapter must be built with an Activity.
 */
package com.valraren.gamesdk.adapter

import android.annotation.SuppressLint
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

import com.valraren.gamesdk.models.BXH
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

/**
 * Shows one row per BXH entry. rankingType decides, in portrait only, whether power or level
 * goes in txtLucChien.
 */
@SuppressLint("SetTextI18n")
class BXHAdapter(
    private val mContext: Context,
    private val mListBXH: ArrayList<BXH>,
    private val rankingType: Int
) : BaseAdapter() {
    private var count_number: Int = 0
    /**
     * One row per entry, so an empty list shows no rows.
     */
    override fun getCount(): Int {
        return mListBXH.size
    }

    override fun getItem(i: Int): Any {
        return mListBXH[i]
    }

    /**
     * Every row reports id 0, so ids do not tell rows apart.
     */
    override fun getItemId(i: Int): Long {
        return 0
    }

    @SuppressLint("InflateParams")
    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val layoutInflater =
            mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new row is inflated on each call; the local val shadows the view parameter, so the
        // rows the list recycles are not used.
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

        // Set visible first because the landscape top-three branch hides it in favour of the
        // image.
        txtHang.visibility = View.VISIBLE
        // The position is shown as the rank as it stands, so it is treated as 1-based here, unlike
        // BXHBangHoiAdapter, which adds 1.
        val rank = mListBXH[i].position
        // The colour alternates by rank parity: rank 4 gets color_bxh_2 and rank 5 gets
        // color_bxh_1.
        if (rank % 2 == 0) {
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_2))
        } else {
            llBXH.setBackgroundColor(mContext.resources.getColor(R.color.color_bxh_1))
        }
        // In landscape, ranks 1, 2 and 3 each swap the number for their own drawable in rlIvHang;
        // every other rank keeps the number.
        if (Utils.getScreenOrientation(mContext as Activity) == Configuration.ORIENTATION_LANDSCAPE) {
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
        } else {
            // In portrait the number is always shown, at 50sp for ranks 1 to 3 and 30sp for the
            // rest, e.g. rank 3 gets 50sp and rank 4 gets 30sp.
            if (rank == 1 || rank == 2 || rank == 3){
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50f)
            }else {
                txtHang.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            }
            txtHang.text = "$rank"
        }
        txtMaychu.text = mListBXH[i].serverName
        txtName.text = mListBXH[i].roleName

        // Landscape shows bare values in three columns, with power grouped by convertMoneyToString
        // using "." as the separator.
        if (Utils.getScreenOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
            txtLucChien.text = Utils.convertMoneyToString(mListBXH[i].power, ".")
            txtCap.text = "${mListBXH[i].level}"
            txtVip.text = "${mListBXH[i].vip}"
        } else {
            // ivIconVip is looked up and given its icon only in portrait.
            val ivIconVip = view.findViewById<ImageView>(R.id.ivIconVip)
            ivIconVip.background = mContext.resources.getDrawable(R.mipmap.vector_bxh)
            // A rankingType of 1 puts power in txtLucChien and level in txtCap. Any other value
            // swaps them.
            if (rankingType == 1) {
                txtLucChien.text = "LC: " + Utils.convertMoneyToString(mListBXH[i].power, ".")
                txtCap.text = "Cấp ${mListBXH[i].level}"
            } else {
                txtLucChien.text = "Cấp ${mListBXH[i].level}"
                txtCap.text = "LC: " + Utils.convertMoneyToString(mListBXH[i].power, ".")
            }
            // In portrait, the vip column gets a "VIP " prefix whichever rankingType is used.
            txtVip.text = "VIP ${mListBXH[i].vip}"
        }
        return view
    }

}
