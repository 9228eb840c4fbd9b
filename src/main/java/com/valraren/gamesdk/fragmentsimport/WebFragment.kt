/*
 * Shows either the terms page or the privacy page in a JavaScript-enabled WebView, chosen by the
 * "link" fragment argument. processArguments copies that argument into type, which initActions
 * uses to pick the title and onCreateView uses to pick the URL. Each URL is either a bundled asset
 * named by the R.string.language value or a web address stored in SplayPrefHelper for that
 * language. The close button pops the fragment manager's back stack.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.splay.R

class WebFragment : BaseFragment() {

    /**
     * Holds "tos", "privacy" or any other string from the "link" argument. It stays empty until
     * processArguments runs, and while it is empty initActions sets no title.
     */
    private var type = ""

    override fun initActions() {
        if (TextUtils.equals("tos", type)) {
            setTitle(getString(R.string.lbl_title_tos))
        } else if (TextUtils.equals("privacy", type)) {
            setTitle(getString(R.string.lbl_pivacy_policy))
        }
    }

    override fun initVariables() {

    }

    private fun processArguments() {
        if (arguments != null) {
            if (arguments!!.containsKey("link")) {
                // A "link" key that maps to null makes the !! throw, and a missing key leaves type
                // unchanged.
                type = arguments!!.getString("link")!!
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_web, container, false)
        val btnClose = view.findViewById<ImageButton>(R.id.btn_close)
        processArguments()
        btnClose.setOnClickListener { fragmentManager!!.popBackStack() }

        val wv = view.findViewById<WebView>(R.id.webview)
        wv.settings.javaScriptEnabled = true
        var url: String
        // This privacy-based default is loaded only when type is neither "tos" nor "privacy". It
        // uses the bundled asset when both stored privacy URLs are empty, and otherwise the stored
        // URL for the current language.
        if (TextUtils.isEmpty(SplayPrefHelper.getInstance(mContext)!!.privacy_url_en) && TextUtils.isEmpty(SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi)) {
            url = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))
        } else {
            if ("vi" == getString(R.string.language)) {
                url = SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi.toString()
            } else {
                url = SplayPrefHelper.getInstance(mContext)!!.privacy_url_en.toString()
            }
        }

        // Starts from the bundled terms page and replaces it with the stored URL of the language in
        // use, when that one is set.
        if (TextUtils.equals("tos", type)) {
            url = String.format("file:///android_asset/tos_%s.html", getString(R.string.language))

            if (!TextUtils.isEmpty(SplayPrefHelper.getInstance(mContext)!!.tos_url_en) || !TextUtils.isEmpty(SplayPrefHelper.getInstance(mContext)!!.tos_url_vi)) {
                url = (if ("vi" == getString(R.string.language)) {
                    SplayPrefHelper.getInstance(mContext)!!.tos_url_vi
                } else {
                    SplayPrefHelper.getInstance(mContext)!!.tos_url_en
                }).takeUnless { TextUtils.isEmpty(it) } ?: url
            }

        } else if (TextUtils.equals("privacy", type)) {
            url = String.format("file:///android_asset/privacy_%s.html", getString(R.string.language))

            if (!TextUtils.isEmpty(SplayPrefHelper.getInstance(mContext)!!.privacy_url_en) || !TextUtils.isEmpty(SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi)) {
                url = (if ("vi" == getString(R.string.language)) {
                    SplayPrefHelper.getInstance(mContext)!!.privacy_url_vi
                } else {
                    SplayPrefHelper.getInstance(mContext)!!.privacy_url_en
                }).takeUnless { TextUtils.isEmpty(it) } ?: url
            }
        }

        wv.loadUrl(url)

        return view
    }
}
