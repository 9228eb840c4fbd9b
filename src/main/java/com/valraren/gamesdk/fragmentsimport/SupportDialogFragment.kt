/*
 * Shows a bottom sheet listing up to two support options in a RecyclerView, with the row count
 * taken from the arguments that newInstance sets. onAttach takes the parent fragment as the
 * Listener, so the sheet must be shown as a child of a fragment implementing that interface.
 * Tapping a row reports its adapter position to that listener and dismisses the sheet. On show,
 * the sheet is forced into the expanded state, and onDetach drops the listener.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class SupportDialogFragment : BottomSheetDialogFragment() {

    /**
     * Assigned in onAttach and cleared in onDetach; row taps do nothing while it is null.
     */
    var mListener: Listener? = null
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        AnalyticsHelper.sendScreenView(activity as Activity, "support_dialog")
        return inflater.inflate(R.layout.fragment_support_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The cast requires fragment_support_dialog's root view to be the RecyclerView itself.
        val recyclerView = view as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        val args = arguments
        // Throws if no arguments were set; Bundle.getInt returns 0 for a missing key, which gives
        // an empty list.
        recyclerView.adapter = SupportItemAdapter(args!!.getInt(ARG_ITEM_COUNT))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val ancestor = parentFragment
        // Throws a NullPointerException without a parent fragment, and a ClassCastException if the
        // parent does not implement Listener.
        mListener = ancestor!! as Listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Finds the sheet container by the Material design_bottom_sheet id and expands it, so the
        // sheet opens fully instead of at its peek height.
        bottomSheetDialog.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet: FrameLayout? = d.findViewById(R.id.design_bottom_sheet)
            val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return bottomSheetDialog
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onSupportItemClicked(position: Int)
    }

    /**
     * An inner class so click handling can reach mListener and dismiss() on the enclosing
     * fragment.
     */
    private inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.fragment_support_item_list_item, parent, false)) {
        val text: TextView = itemView.findViewById(R.id.text)

        init {
            text.setOnClickListener {
                if (mListener != null) {
                    // Positions follow the items array: 0 is support_call and 1 is support_cancel.
                    mListener!!.onSupportItemClicked(adapterPosition)
                    dismiss()
                }
            }
        }
    }

    private inner class SupportItemAdapter constructor(private val itemCount: Int) : RecyclerView.Adapter<ViewHolder>() {

        private val items: Array<String> = arrayOf(
                getString(R.string.support_call),
                getString(R.string.support_cancel)
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (position == 0) {
                // Only row 0, the call option, gets the red text color.
                holder.text.setTextColor(resources.getColor(R.color.red_500))
            }
            holder.text.text = items[position]
        }

        override fun getItemCount(): Int {
            // Caps the rows at the two defined items: newInstance(5) shows 2 rows and
            // newInstance(1) shows only the call option.
            return minOf(itemCount, items.size)
        }
    }


    companion object {

        private const val ARG_ITEM_COUNT = "item_count"

        /**
         * Stores the requested row count in the arguments, which onViewCreated reads back.
         */
        fun newInstance(itemCount: Int): SupportDialogFragment {
            val fragment = SupportDialogFragment()
            val args = Bundle()
            args.putInt(ARG_ITEM_COUNT, itemCount)
            fragment.arguments = args
            return fragment
        }
    }
}
