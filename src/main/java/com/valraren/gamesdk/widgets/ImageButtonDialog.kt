/*
 * A transparent dialog fragment whose layout holds one child-fragment container. onCreateView
 * fills that container once with the fragment that createFragment picks from the arguments, and
 * getTheme applies the dialog style.
 */
package com.valraren.gamesdk.widgets

import android.app.DialogFragment
import android.app.Fragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.valraren.gamesdk.fragments.ButtonImageFragment
import com.valraren.gamesdk.fragments.FragmentShowImage
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R

/**
 * Hosts the fragment named by the "fragment_name" argument (Utils.showDialog): the in-game button
 * panel, or the banner popup at login (local 4) or on call (local 5).
 */
class ImageButtonDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_image_button, container, false)
        // Clearing the window background leaves only the inflated layout visible.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val frameLayout = view.findViewById<FrameLayout>(R.id.container_button_ingame)
        // Clipping to the outline trims the hosted fragment's content to the container's
        // background shape.
        frameLayout.setClipToOutline(true)

        // After a recreation the child fragment manager restores the hosted fragment itself.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.container_button_ingame, createFragment())
                .commit()
        }
        return view
    }

    private fun createFragment(): Fragment {
        val fragmentName = arguments?.getString(Constants.FRAGMENT_NAME)
        // The in-game button panel is created without arguments.
        if (fragmentName == Constants.FRAGMENT_SHOW_INGAME_BUTTON) {
            return ButtonImageFragment()
        }
        val fragment = FragmentShowImage()
        val bundle = Bundle()
        // Only the call name selects 5; any other name, including null from a missing argument
        // bundle, selects 4.
        bundle.putInt("local", if (fragmentName == Constants.FRAGMENT_SHOW_IMAGE_CALL) 5 else 4)
        fragment.arguments = bundle
        return fragment
    }

    override fun getTheme(): Int {
        // The dialog window is created with this style.
        return R.style.DialogTheme
    }
}
