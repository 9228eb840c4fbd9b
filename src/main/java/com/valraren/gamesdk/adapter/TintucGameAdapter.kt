package com.valraren.gamesdk.adapter

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valraren.gamesdk.models.Tintuc
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

class TintucGameAdapter(private val mContext: Context, private val mListTinTuc: ArrayList<Tintuc>) : BaseAdapter() {
    private var countNumber = 0
    override fun getCount(): Int {
        return mListTinTuc.size
    }

    override fun getItem(i: Int): Any {
        return mListTinTuc[i]
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = layoutInflater.inflate(R.layout.item_tintuc, viewGroup, false)
        val url: String
        val ivUrlimage = mView.findViewById<ImageView>(R.id.ivUrlimage)
        ivUrlimage.clipToOutline = true
        val tvName = mView.findViewById<TextView>(R.id.tvName)
        val tvNameFull = mView.findViewById<TextView>(R.id.tvNamefull)
        val llTintuc = mView.findViewById<LinearLayout>(R.id.llTintuc)
        val width: Int
        // An item counts as read when its id is stored under its own id as key
        val idTintuc = SharedPrefHelper.readInteger(mContext, mListTinTuc[i].mId.toString() + "", 0)
        if (idTintuc == mListTinTuc[i].mId) {
            tvName.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            tvNameFull.setTextColor(mContext.resources.getColor(R.color.tab_unfocus))
        } else {
            tvName.setTextColor(mContext.resources.getColor(R.color.tintuc_unselect))
            tvNameFull.setTextColor(mContext.resources.getColor(R.color.tintuc_unselect))
        }


        url = mListTinTuc[i].mUrlImage
        Log.i("trace", "mListKhoahoc.get(i).getUrlImage() = " + mListTinTuc[i].mUrlImage)
        Log.i("trace", "url = $url")
        width = if (ivUrlimage.getWidth() >= ivUrlimage.getHeight()) {
            ivUrlimage.getWidth()
        } else {
            ivUrlimage.getHeight()
        }

        if (i == 0 && !TextUtils.isEmpty(mListTinTuc[i].mUrlImage)) {
            ivUrlimage.visibility = View.VISIBLE
            Glide.with(ivUrlimage.context).load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.banner_default)
                .centerCrop()
                .into(ivUrlimage)
        } else {
            ivUrlimage.visibility = View.GONE
        }
        tvName.text = mListTinTuc[i].mName
        tvNameFull.text = Utils.getDateForDetail(mListTinTuc[i].publishDateInt.times(1000))

        return mView
    }
}
