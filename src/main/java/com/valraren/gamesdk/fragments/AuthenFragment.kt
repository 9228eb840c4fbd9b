/*
 * Hosts a two-tab screen whose tabs swap a login or a sign-up child fragment into container_1.
 * onCreateView builds both tabs, attaches one listener that treats selection and reselection
 * alike, and forces the first tab only on the first view creation; onActivityCreated then selects
 * whichever tab currentTab recorded. Child fragments are looked up by tag in childFragmentManager,
 * so a fragment that is already showing is not replaced again.
 */
package com.valraren.gamesdk.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.fragmentsimport.BaseFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterAccountFragment
import com.valraren.splay.R

class AuthenFragment : BaseFragment() {

    var tabLayout: TabLayout? = null
    /**
     * Position of the last selected or reselected tab; onActivityCreated selects it again, so it
     * must stay within 0..1.
     */
    var currentTab = 0
    // Number of times the first tab has been selected on view creation
    var firstTabSelections = 0

    override fun initActions() {

    }

    override fun initVariables() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_authen, container, false)

        tabLayout = mParent!!.findViewById(R.id.tabs)

        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.title_login)))
        tabLayout!!.addTab(tabLayout!!.newTab().setText(getString(R.string.title_signup)))
        tabLayout!!.getTabAt(1)!!.id = R.id.tab_signup

        val fragmentManager = childFragmentManager

        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position
                val childTransaction = fragmentManager.beginTransaction()
                when (tab.position) {
                    0 -> {
                        // The tag lookup only finds a fragment while it is still attached; once
                        // replace has swapped in the other tab's fragment, the lookup returns null
                        // and a fresh LoginFragment is built.
                        var fragment = fragmentManager.findFragmentByTag("LoginFragment")
                        if (fragment == null) {
                            fragment = LoginFragment()
                        }
                        // Returning here without committing leaves the container untouched when
                        // the visible tab is chosen again.
                        if (fragment.isAdded) {
                            return
                        }
                        // The tag set here is what lets the lookup above find this fragment next
                        // time, e.g. selecting tab 1 twice creates RegisterAccountFragment once
                        // and the second selection returns early.
                        childTransaction.replace(R.id.container_1, fragment, "LoginFragment")
                        childTransaction.commit()
                    }
                    1 -> {
                        var fragment = fragmentManager.findFragmentByTag("RegisterFragment")
                        if (fragment == null) {
                            fragment = RegisterAccountFragment()
                        }
                        if (fragment.isAdded) {
                            return
                        }
                        childTransaction.replace(R.id.container_1, fragment, "RegisterFragment")
                        childTransaction.commit()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            // select() on a tab that is already selected arrives here, not in onTabSelected, so
            // the same swap is repeated; addTab selects the first tab before this listener exists,
            // which sends the initial select() below to this callback.
            override fun onTabReselected(tab: TabLayout.Tab) {
                currentTab = tab.position
                val childTransaction = fragmentManager.beginTransaction()
                when (tab.position) {
                    0 -> {
                        var fragment = fragmentManager.findFragmentByTag("LoginFragment")
                        if (fragment == null) {
                            fragment = LoginFragment()
                        }
                        if (fragment.isAdded) {
                            return
                        }
                        childTransaction.replace(R.id.container_1, fragment, "LoginFragment")
                        childTransaction.commit()
                    }
                    1 -> {
                        var fragment = fragmentManager.findFragmentByTag("RegisterFragment")
                        if (fragment == null) {
                            fragment = RegisterAccountFragment()
                        }
                        if (fragment.isAdded) {
                            return
                        }
                        childTransaction.replace(R.id.container_1, fragment, "RegisterFragment")
                        childTransaction.commit()
                    }
                }
            }
        })

        // The counter lives on the instance, so a later view rebuild for the same fragment skips
        // this forced select and relies on onActivityCreated to restore currentTab.
        if (firstTabSelections == 0) {
            tabLayout!!.getTabAt(0)!!.select()
            firstTabSelections++
        }

        return mParent

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so tabLayout is set; selecting currentTab goes through the
        // listener and puts the matching child fragment back if it is not attached.
        tabLayout!!.getTabAt(currentTab)!!.select()
    }

}
