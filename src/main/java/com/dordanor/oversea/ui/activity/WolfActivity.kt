/*
 * Hosts the SDK's login, user-protocol, pay and email-binding screens as fragments in one
 * container, and picks the first screen from the "intent_arg" extra. The companion's start and
 * startPay build the launching intents. onCreate registers one fragment per screen under its class
 * name, reuses any fragments the fragment manager restored, and otherwise dispatches on the extra.
 * showFragment hides currentFragment and adds or shows the next one, so one screen is visible at a
 * time. removeFragment drops a screen and finishes the activity.
 */
package com.dordanor.oversea.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.dordanor.oversea.R
import com.dordanor.oversea.WolfSdk
import com.dordanor.oversea.http.HttpApi
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.http.bean.LoginResult
import com.dordanor.oversea.dialog.LoadingDialog
import com.dordanor.oversea.ui.dialog.BaseDialogFragment
import com.dordanor.oversea.ui.dialog.EmailBindFragment
import com.dordanor.oversea.ui.dialog.LoginFragment
import com.dordanor.oversea.ui.dialog.PayFragment
import com.dordanor.oversea.ui.dialog.UserProtocolFragment
import com.dordanor.oversea.utils.DensityUtils
import com.dordanor.oversea.utils.ToastUtils
import com.lzy.okgo.request.base.Request
import java.lang.ref.WeakReference

class WolfActivity : AppCompatActivity() {

    /**
     * Screens keyed by class name, which showFragment also uses as the fragment tag, so onCreate
     * can look them up with findFragmentByTag after recreation.
     */
    private val fragments = mutableMapOf<String, Fragment>()
    /**
     * The screen showFragment last made visible; the next showFragment call hides it first.
     */
    private var currentFragment: Fragment? = null

    companion object {
        /**
         * Set in onCreate; being weak, it does not keep a finished activity from being collected.
         */
        private var activityRef = WeakReference<WolfActivity>(null)

        fun start(context: Context) {
            val intent = Intent(context, WolfActivity::class.java)
            // onCreate reads this extra, and both 1 and a missing value open the login screen.
            intent.putExtra("intent_arg", 1)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startPay(context: Context, gamePrice: String, gamePriceCurrencyCode: String, gameProductId: String, gameOrderId: String, roleName: String, server: String, productName: String, callbackUrl: String, extend: String) {
            // Every extra set here is read back by showPay under the same key, and intent_arg 2
            // with action "PAY" routes onCreate there.
            val intent = Intent(context, WolfActivity::class.java)
            intent.putExtra("action", "PAY")
            intent.putExtra("intent_arg", 2)
            intent.putExtra("gamePrice", gamePrice)
            intent.putExtra("gamePriceCurrencyCode", gamePriceCurrencyCode)
            intent.putExtra("gameProductId", gameProductId)
            intent.putExtra("gameOrderId", gameOrderId)
            intent.putExtra("role_name", roleName)
            intent.putExtra("server", server)
            intent.putExtra("PRODUCT_NAME", productName)
            intent.putExtra("CALLBACK_URL", callbackUrl)
            intent.putExtra("EXTEND", extend)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityRef = WeakReference(this@WolfActivity)
        setContentView(R.layout.com_dordanor_oversea_activity_sdk)
        // Fresh instances. Each is replaced below if the fragment manager already holds one under
        // the same tag.
        fragments[LoginFragment::class.java.name] = LoginFragment()
        fragments[UserProtocolFragment::class.java.name] = UserProtocolFragment()
        fragments[PayFragment::class.java.name] = PayFragment()
        fragments[EmailBindFragment::class.java.name] = EmailBindFragment()
        // A recreated activity gets back the screens it had added: they take the fresh ones'
        // places, the visible one stays current, and nothing is added or fetched again.
        for (tag in fragments.keys) supportFragmentManager.findFragmentByTag(tag)?.let {
            fragments[tag] = it
            if (!it.isHidden) currentFragment = it
        }
        // Returning here keeps a restored screen from being covered by a new one.
        if (currentFragment != null) return

        // 1: login, 2: action given in the extras, 3: email binding
        when (intent.getIntExtra("intent_arg", 1)) {
            1 -> showLogin()
            2 -> {
                // Only "PAY" is handled; any other action leaves the container empty.
                when (intent.getStringExtra("action")) {
                    "PAY" -> showPay(intent)
                }
            }

            3 -> showEmailBindIfUnbound()
        }
    }

    private fun showEmailBindIfUnbound() {
        // A loading dialog covers the request from onStart to onFinish, and cancelling that dialog
        // cancels the request. On error the activity shows the message and closes.
        HttpApi.getUserInfo(object : HttpCallback<LoginResult>() {
            override fun onStart(request: Request<LoginResult, out Request<Any, Request<*, *>>>?) {
                super.onStart(request)
                LoadingDialog.show(supportFragmentManager, getString(R.string.com_dordanor_oversea_loading_text)).setOnCancelListener(DialogInterface.OnCancelListener { ToastUtils.cancelRequest(request) })
            }

            override fun onFinish() {
                super.onFinish()
                LoadingDialog.dismiss()
            }

            override fun onError(message: String?, code: Int) {
                ToastUtils.show(this@WolfActivity, message)
                finish()
            }

            override fun onSuccess(data: LoginResult) {
                val email = data.data.email
                // With an email such as a non-empty address, it is stored in preferences and the
                // activity finishes. With a null or empty email, the bind screen is shown instead.
                if (!email.isNullOrEmpty()) {
                    ToastUtils.show(this@WolfActivity, getString(R.string.com_dordanor_oversea_already_bind_email))
                    WolfSdk.preferences.email = email
                    finish()
                    return
                }
                showFragment(fragments[EmailBindFragment::class.java.name]!!).commitAllowingStateLoss()
            }

        })
    }

    /**
     * args replaces the fragment's arguments only when non-null. A fragment not yet added is added
     * with its class name as tag; an added one is shown. The transaction is returned uncommitted,
     * and each caller commits it allowing state loss.
     */
    private fun showFragment(fragment: Fragment, args: Bundle? = null): FragmentTransaction {
        if (null != args) {
            fragment.arguments = args
        }
        val transaction = supportFragmentManager.beginTransaction()
        if (!fragment.isAdded) {
            currentFragment?.let {
                transaction.hide(it)
            }
            transaction.add(R.id.com_dordanor_oversea_activity_oversea_container, fragment, fragment.javaClass.name)
        } else {
            transaction.hide(currentFragment!!).show(fragment)
        }
        currentFragment = fragment
        return transaction
    }

    /**
     * On each finger-down, DensityUtils decides from the focused view and the event whether to
     * hide the keyboard. The event is then dispatched as usual either way.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (DensityUtils.isShouldHideInput(view, ev)) {
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (view != null) {
                    manager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun showLogin() {
        showFragment(fragments[LoginFragment::class.java.name]!!).commitAllowingStateLoss()
    }

    fun checkEmailBind(context: Context) {
        // Opens a second WolfActivity in email-binding mode (intent_arg 3), and only when no email
        // is stored.
        if (WolfSdk.preferences.email.isNullOrEmpty()) {
            val intent = Intent(context, WolfActivity::class.java)
            intent.putExtra("intent_arg", 3)
            context.startActivity(intent)
        }
    }

    fun showPay(intent: Intent) {
        // Replaces the registered instance with one built from the launch extras. Because that
        // instance is new and not yet added, showFragment adds it rather than showing it.
        fragments[PayFragment::class.java.name] = PayFragment.newInstance(intent.getStringExtra("gamePrice"), intent.getStringExtra("gamePriceCurrencyCode"), intent.getStringExtra("gameProductId"), intent.getStringExtra("gameOrderId"), intent.getStringExtra("role_name"), intent.getStringExtra("server"), intent.getStringExtra("PRODUCT_NAME"), intent.getStringExtra("CALLBACK_URL"), intent.getStringExtra("EXTEND"))
        showFragment(fragments[PayFragment::class.java.name]!!).commitAllowingStateLoss()
    }

    fun showProtocol(args: Bundle?) {
        showFragment(fragments[UserProtocolFragment::class.java.name]!!, args).commitAllowingStateLoss()
    }

    /**
     * The fragment removal is committed first. The activity then finishes unless it is already
     * finishing.
     */
    fun removeFragment(fragment: BaseDialogFragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(fragment).commitAllowingStateLoss()
        if (!isFinishing) finish()
    }
}
