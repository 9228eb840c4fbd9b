/*
 * Hosts the SDK screens a game opens through an intent: it reads the intent's extras and puts one
 * fragment into R.id.container, chosen first by two boolean flags, then by the "fragment_name"
 * string, with the login screen as the fallback. onCreate makes this choice for the intent that
 * starts the activity, and onNewIntent repeats the same chain for later intents delivered to the
 * running instance. Each chosen fragment receives the whole extras bundle as its arguments, and is
 * reused by tag when the fragment manager already holds one. onActivityResult routes results back
 * to the login or purchase fragment on screen, and attachBaseContext applies the SDK locale before
 * onCreate runs.
 */
package com.valraren.gamesdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.valraren.gamesdk.fragments.AuthenFragment
import com.valraren.gamesdk.fragmentsimport.GuestUserInfoFragment
import com.valraren.gamesdk.fragmentsimport.InApp1PurchaseFragment
import com.valraren.gamesdk.fragmentsimport.LoginFragment
import com.valraren.gamesdk.fragmentsimport.RegisterGuestAccountFragment
import com.valraren.gamesdk.fragmentsimport.RemoveUserFragment
import com.valraren.gamesdk.fragmentsimport.RemoveUserStep1Fragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

/** Tạo toàn bộ quy trình đăng nhập khi gọi từ game tới SDK. Activity này sẽ load giao diện Fragment tương ứng với yêu cầu từ game. */
class AuthenActivity : AppCompatActivity() {
    private val TAG = javaClass.simpleName
    private var showingConsentDialog: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the transactions below, because each replace targets
        // R.id.container inside it.
        setContentView(R.layout.activity_authen)
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so form fields in the
        // fragments stay visible; STATE_HIDDEN keeps the keyboard closed when the screen first
        // appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // An intent with no extras opens the default login screen.
        try {
            // Lấy dữ liệu từ Intent được đưa đến từ game
            val extras = intent.extras ?: Bundle()

            // The checks run in a fixed order and the first match wins. For example, with
            // SPLAY_PROFILE_UPDATE true, the registration screen opens even if "fragment_name" is
            // "frag_payment". A flag that is present but false falls through to the next test.
            if (extras.containsKey(Constants.SPLAY_PROFILE_UPDATE) && extras.getBoolean(
                    Constants.SPLAY_PROFILE_UPDATE)) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                // Looking up by tag reuses an instance the fragment manager already holds, such as
                // one restored after a configuration change, instead of creating a second copy.
                // The same tag is passed to replace so the next lookup finds it.
                var registerGuestAccountFragment = supportFragmentManager.findFragmentByTag(
                    "RegisterGuestAccountFragment"
                )
                if (null == registerGuestAccountFragment) {
                    registerGuestAccountFragment = RegisterGuestAccountFragment()
                }
                // The whole extras bundle becomes the fragment's arguments, so every value the
                // game put in the intent reaches the screen, including the routing keys.
                registerGuestAccountFragment.arguments = extras

                // replace removes whatever fragment occupies the container, and commit only
                // schedules the transaction to run later on the main thread, not inside this call.
                fragmentTransaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit()
            } else if (extras.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE) && extras.getBoolean(
                    Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                // The guest profile view is reached only when SPLAY_PROFILE_UPDATE is absent or
                // false.
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                var guestUserInfoFragment = supportFragmentManager.findFragmentByTag(
                    "GuestUserInfoFragment"
                )
                if (null == guestUserInfoFragment) {
                    guestUserInfoFragment = GuestUserInfoFragment()
                }
                guestUserInfoFragment.arguments = extras

                fragmentTransaction.replace(R.id.container, guestUserInfoFragment, "GuestUserInfoFragment").commit()
            }

            // Nếu mở nạp IAP
            else if (extras.containsKey("fragment_name") && TextUtils.equals(
                    extras.getString("fragment_name"),
                    "frag_payment"
                )
            ) {
                // From here on, the route comes from the "fragment_name" string. TextUtils.equals
                // returns false when the key is missing, so a bundle with no flag and no name, or
                // with an unknown name, ends in the final else.
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                var inApp1PurchaseFragment = fragmentManager.findFragmentByTag("InApp1PurchaseFragment")
                if (null == inApp1PurchaseFragment) {
                    inApp1PurchaseFragment = InApp1PurchaseFragment()
                }
                inApp1PurchaseFragment.arguments = extras
                fragmentTransaction.replace(R.id.container, inApp1PurchaseFragment, "InApp1PurchaseFragment").commit()
            }

            // Nếu đăng ký tài khoản fastlogin
            else if (extras.containsKey("fragment_name") && TextUtils.equals(
                    extras.getString("fragment_name"),
                    "frag_guest_register"
                )
            ) {
                // This is the same registration fragment as in the SPLAY_PROFILE_UPDATE branch and
                // uses the same tag, so both routes share one instance.
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                var registerGuestAccountFragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment")
                if (null == registerGuestAccountFragment) {
                    registerGuestAccountFragment = RegisterGuestAccountFragment()
                }
                registerGuestAccountFragment.arguments = extras
                fragmentTransaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit()
            }

            // Nếu xoá tài khoản
            else if (extras.containsKey("fragment_name") && TextUtils.equals(
                    extras.getString("fragment_name"),
                    "frag_delete_user_input_password"
                )
            ) {
                // This is the first of two account removal screens:
                // "frag_delete_user_input_password" opens RemoveUserFragment, and
                // "frag_delete_user_info" below opens RemoveUserStep1Fragment, each under its own
                // tag.
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                var removeUserFragment = fragmentManager.findFragmentByTag("RemoveUserFragment")
                if (null == removeUserFragment) {
                    removeUserFragment = RemoveUserFragment()
                }
                removeUserFragment.arguments = extras
                fragmentTransaction.replace(R.id.container, removeUserFragment, "RemoveUserFragment").commit()
            }

            // Nếu xoá tài khoản
            else if (extras.containsKey("fragment_name") && TextUtils.equals(
                    extras.getString("fragment_name"),
                    "frag_delete_user_info"
                )
            ) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                var removeUserStep1Fragment = fragmentManager.findFragmentByTag("RemoveUserStep1Fragment")
                if (null == removeUserStep1Fragment) {
                    removeUserStep1Fragment = RemoveUserStep1Fragment()
                }
                removeUserStep1Fragment.arguments = extras
                fragmentTransaction.replace(R.id.container, removeUserStep1Fragment, "RemoveUserStep1Fragment").commit()
            }

            else {
                // Mở màn hình đăng nhập mặc định (AuthenFragment)
                val fragmentManager = supportFragmentManager
                // The fallback screen is an AuthenFragment stored under the tag "LoginFragment",
                // so this lookup returns that AuthenFragment, not a LoginFragment.
                // onActivityResult relies on this and looks for the real LoginFragment among the
                // AuthenFragment's children. This branch sets no arguments.
                val fragmentTransaction = fragmentManager.beginTransaction()
                val loginFragment = fragmentManager.findFragmentByTag("LoginFragment")
                fragmentTransaction.replace(R.id.container, loginFragment ?: AuthenFragment(), "LoginFragment").commit()
            }
        } catch (e: Exception) {
            // Any exception while choosing or committing a fragment is only printed, so the
            // container keeps whatever it showed before.
            e.printStackTrace()
        }

    }

    /**
     * Runs when a new intent is delivered to this existing instance, and repeats onCreate's
     * routing to replace the fragment on screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent stores the new intent, so getIntent below, and any later reader, sees it
        // instead of the intent that started the activity.
        setIntent(intent)
        // Lấy dữ liệu từ Intent được đưa đến từ game
        try {
            // Unlike onCreate, there is no empty-bundle fallback here. An intent without extras
            // throws at this line, the catch below prints it, and the current screen stays
            // unchanged.
            val extras = getIntent().extras!!

            // The order matches onCreate. A route added to only one of the two chains would behave
            // differently depending on whether the activity was already running.
            if (extras.containsKey(Constants.SPLAY_PROFILE_UPDATE) && extras.getBoolean(
                    Constants.SPLAY_PROFILE_UPDATE)) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                var registerGuestAccountFragment = supportFragmentManager.findFragmentByTag(
                    "RegisterGuestAccountFragment"
                )
                if (null == registerGuestAccountFragment) {
                    registerGuestAccountFragment = RegisterGuestAccountFragment()
                }
                registerGuestAccountFragment.arguments = extras

                // When the tag lookup finds the fragment already in the container, replace leaves
                // that same instance in place with its new arguments, rather than adding a second
                // one.
                fragmentTransaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit()
            } else if (extras.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE) && extras.getBoolean(
                    Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                var guestUserInfoFragment = supportFragmentManager.findFragmentByTag(
                    "GuestUserInfoFragment"
                )
                if (null == guestUserInfoFragment) {
                    guestUserInfoFragment = GuestUserInfoFragment()
                }
                guestUserInfoFragment.arguments = extras

                fragmentTransaction.replace(R.id.container, guestUserInfoFragment, "GuestUserInfoFragment").commit()
            }

            // Nếu mở nạp IAP
            else if (extras.containsKey("fragment_name") && TextUtils.equals(
                    extras.getString("fragment_name"),
                    "frag_payment"
                )
            ) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                var inApp1PurchaseFragment = fragmentManager.findFragmentByTag("InApp1PurchaseFragment")
                if (null == inApp1PurchaseFragment) {
                    inApp1PurchaseFragment = InApp1PurchaseFragment()
                }
                inApp1PurchaseFragment.arguments = extras
                fragmentTransaction.replace(R.id.container, inApp1PurchaseFragment, "InApp1PurchaseFragment").commit()
            }

            // Nếu đăng ký tài khoản fastlogin
            else if (extras.containsKey("fragment_name") && TextUtils.equals(
                    extras.getString("fragment_name"),
                    "frag_guest_register"
                )
            ) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                var registerGuestAccountFragment = fragmentManager.findFragmentByTag("RegisterGuestAccountFragment")
                if (null == registerGuestAccountFragment) {
                    registerGuestAccountFragment = RegisterGuestAccountFragment()
                }
                registerGuestAccountFragment.arguments = extras
                fragmentTransaction.replace(R.id.container, registerGuestAccountFragment, "RegisterGuestAccountFragment").commit()
            }

            // Nếu xoá tài khoản
            else if (extras.containsKey("fragment_name") && TextUtils.equals(
                    extras.getString("fragment_name"),
                    "frag_delete_user_input_password"
                )
            ) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                var removeUserFragment = fragmentManager.findFragmentByTag("RemoveUserFragment")
                if (null == removeUserFragment) {
                    removeUserFragment = RemoveUserFragment()
                }
                removeUserFragment.arguments = extras
                fragmentTransaction.replace(R.id.container, removeUserFragment, "RemoveUserFragment").commit()
            }

            // Nếu xoá tài khoản
            else if (extras.containsKey("fragment_name") && TextUtils.equals(
                    extras.getString("fragment_name"),
                    "frag_delete_user_info"
                )
            ) {
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                var removeUserStep1Fragment = fragmentManager.findFragmentByTag("RemoveUserStep1Fragment")
                if (null == removeUserStep1Fragment) {
                    removeUserStep1Fragment = RemoveUserStep1Fragment()
                }
                removeUserStep1Fragment.arguments = extras
                fragmentTransaction.replace(R.id.container, removeUserStep1Fragment, "RemoveUserStep1Fragment").commit()
            }

            else {
                // Mở màn hình đăng nhập mặc định (AuthenFragment)
                val fragmentManager = supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val loginFragment = fragmentManager.findFragmentByTag("LoginFragment")
                fragmentTransaction.replace(R.id.container, loginFragment ?: AuthenFragment(), "LoginFragment").commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Routes results to the fragment on screen. With an AuthenFragment in the container, the
     * nested LoginFragment gets every result, whatever its request code. With
     * InApp1PurchaseFragment there, only results carrying Constants.RC_REQUEST_IAP are passed on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val fm = supportFragmentManager
        val activeFragment = fm.findFragmentById(R.id.container)
        if (activeFragment != null && activeFragment is AuthenFragment) {
            // The lookup goes through the AuthenFragment's childFragmentManager because the
            // LoginFragment is nested inside it. The same tag in supportFragmentManager names the
            // AuthenFragment itself.
            val loginFragment = activeFragment.childFragmentManager.findFragmentByTag(
                "LoginFragment"
            )
            if (loginFragment != null && loginFragment is LoginFragment) {
                loginFragment.onActivityResult(requestCode, resultCode, data)
            }
        }

        // This check is independent of the one above and runs after it. The request code filter
        // keeps other results from reaching the purchase screen.
        if (Constants.RC_REQUEST_IAP == requestCode && activeFragment != null && activeFragment is InApp1PurchaseFragment) {
            activeFragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Set Language
     */
    override fun attachBaseContext(base: Context) {
        // The locale wrapper has to be applied to the base context here, before onCreate, so that
        // setContentView and the fragments load their resources in that language.
        super.attachBaseContext(LocaleManager.setLocale(base))
    }
}
