/*
 * A login dialog that fills the account fields from the stored current user or the saved-account
 * list, checks input and protocol agreement, and signs in through login(). Guest login first
 * fetches a server-made account, registers it in registerYk, then calls login with isRegister set
 * and saves a screenshot of the screen showing the new credentials. Password reset first asks
 * whether the typed account has a bound email: if so a reset mail is requested, otherwise a login
 * with needBindEmail set leads to the email-binding step. Each request shows LoadingDialog from
 * its onStart, where cancelling the dialog cancels that request. userList must be loaded in
 * onCreate before onCreateView reaches setupUserList.
 */
package com.dordanor.oversea.ui.dialog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.dordanor.oversea.R
import com.dordanor.oversea.PrivacyPolicy
import com.dordanor.oversea.WolfSdk
import com.dordanor.oversea.dialog.LoadingDialog
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.http.HttpApi
import com.dordanor.oversea.http.bean.BindEmailDate
import com.dordanor.oversea.http.bean.LoginResult
import com.dordanor.oversea.http.bean.RegiestBackBean
import com.dordanor.oversea.http.bean.ResponeBaseBean
import com.dordanor.oversea.http.bean.YKRegiestResult
import com.dordanor.oversea.screenshot.ScreenShot
import com.dordanor.oversea.SdkPreferences
import com.dordanor.oversea.ui.activity.LoadingActivity
import com.dordanor.oversea.utils.ActivityStack
import com.dordanor.oversea.utils.AnalyticsTracker
import com.dordanor.oversea.utils.SessionStore
import com.dordanor.oversea.utils.ToastUtils
import com.dordanor.oversea.utils.UserUtils
import com.dordanor.oversea.utils.UserUtils.User
import com.dordanor.oversea.view.MarqueTextView
import com.lzy.okgo.request.base.Request

/**
 * Every toast and host call goes through wolfActivity with a null check, so callbacks that arrive
 * after the host is gone skip those steps instead of crashing.
 */
class LoginFragment : BaseDialogFragment() {

    /**
     * The view fields are lateinit and bound in onCreateView, so any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentView: View
    private lateinit var fastLoginTv: TextView
    private lateinit var changePasTv: TextView
    private lateinit var serviceMtv: MarqueTextView //跑马灯
    private lateinit var userNameEt: EditText
    private lateinit var userPasswordEt: EditText
    private lateinit var userListDropIv: ImageView
    private lateinit var userListLv: ListView
    private lateinit var userLoginIv: ImageView
    private lateinit var protocolTv: TextView
    private lateinit var protocolCb: CheckBox
    private lateinit var passwordShowCb: CheckBox
    /**
     * Saved accounts read once in onCreate; setupUserList indexes this list by the adapter
     * position, so both must keep the same order.
     */
    private lateinit var userList: List<User>

    /**
     * The drop-down arrow is hidden when there are zero or one saved users, because there is
     * nothing to switch to; otherwise it toggles the list and turns 180 degrees while the list is
     * open.
     */
    private fun setupUserList() {
        if (userList.isEmpty() || userList.size == 1) {
            userListDropIv.visibility = View.GONE
        }
        userListDropIv.setOnClickListener {
            if (userListLv.visibility == View.GONE) {
                userListLv.visibility = View.VISIBLE
                userListDropIv.rotation = 180f
            } else {
                userListLv.visibility = View.GONE
                userListDropIv.rotation = 0f
            }
        }
        // The adapter shows only the account strings mapped from userList in the same order, so a
        // click at position 2 maps back to userList[2].
        userListLv.adapter = ArrayAdapter(userListDropIv.context, R.layout.com_dordanor_oversea_login_number_list_item, userList.map { it.account })
        // Picking an entry copies both account and password into the fields and closes the list,
        // resetting the arrow to 0 degrees.
        userListLv.setOnItemClickListener { parent, view, position, id ->
            val item = userList[position]
            userNameEt.setText(item.account)
            userPasswordEt.setText(item.password)
            userListLv.visibility = View.GONE
            userListDropIv.rotation = 0f
        }
    }

    /**
     * Guest login: asks the server for a new account and password, shows them in the fields, then
     * hands them to registerYk.
     */
    private fun fastLogin(){
        HttpApi.getUserAccount(object : HttpCallback<YKRegiestResult>() {
            override fun onSuccess(result: YKRegiestResult?) {
                result?.apply {
                    // The password field is switched to the visible-password variation so the user
                    // can read the generated password.
                    userPasswordEt.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    userNameEt.setText(data.account)
                    userPasswordEt.setText(data.password)
                    registerYk(data.account,data.password)
                }
            }

            override fun onStart(request: Request<YKRegiestResult, out Request<Any, Request<*, *>>>) {
                super.onStart(request)
                // The dialog's cancel listener cancels this request, so backing out of the loading
                // dialog also stops the network call.
                LoadingDialog.show(childFragmentManager, getString(R.string.com_dordanor_oversea_loading_text)).setOnCancelListener { ToastUtils.cancelRequest(request) }
            }

            override fun onError(errorMsg: String?, code: Int) {
                wolfActivity?.let {
                    ToastUtils.show(it, errorMsg)
                }
                LoadingDialog.dismiss()
            }

        })
    }

    /**
     * Registers the guest account, sending pwd as both password arguments, and on success logs in
     * with it.
     */
    private  fun registerYk(account:String?,pwd:String?){
        HttpApi.createUser(account,pwd,pwd,object :HttpCallback<RegiestBackBean>(){
            override fun onSuccess(data: RegiestBackBean) {
                // The user is stored as remembered before login starts, so the generated
                // credentials stay saved even if the following login fails.
                UserUtils.saveCurrentUser(User(account, pwd).setRemember(true))
                // isRegister=true makes login() also send the registration events; the !! on
                // account and pwd throws if either is null.
                login(requireContext(), account!!, pwd!!,true,false)

                wolfActivity?.let { activity  ->
                    Handler().postDelayed({
                        try {
                            val image = ScreenShot.capture(activity)
                            ScreenShot.save(activity, image)
                        } catch (e: Exception) {
                            AnalyticsTracker.logError(activity.getString(R.string.com_dordanor_oversea_msg_to_image_error) + "：${e.message} ")
                        }
                    }, 200)

                }
                // This toast comes right away, before the delayed capture has run.
                context?.let { context  ->
                    ToastUtils.show(context,getString(R.string.com_dordanor_oversea_msg_to_image_toast_msg))
                }
            }

            override fun onStart(request: Request<RegiestBackBean, out Request<Any, Request<*, *>>>) {
                super.onStart(request)
                LoadingDialog.show(childFragmentManager, getString(R.string.com_dordanor_oversea_loging_in)).setOnCancelListener { ToastUtils.cancelRequest(request) }
            }

            override fun onError(errorMsg: String?, code: Int) {
                wolfActivity?.let {
                    ToastUtils.show(it, errorMsg)
                }
                LoadingDialog.dismiss()
            }

        })
    }

    /**
     * Looks up whether the typed account has a bound email and chooses between sending a reset
     * mail and logging in to reach email binding.
     */
    private fun onChangePassword() {
        HttpApi.checkEmailResetGid(userNameEt.text.toString(), object : HttpCallback<BindEmailDate>() {
            override fun onStart() {
                super.onStart()
                // Any open LoadingActivity is finished when the lookup starts; onFailure starts it
                // again.
                ActivityStack.finish(LoadingActivity::class.java.simpleName)
            }

            override fun onSuccess(result: BindEmailDate?) {
                // A null result throws here through !!.
                result!!.let { bindDate ->
                    bindDate.data.email.let { email ->
                        if (TextUtils.isEmpty(email)) {
                            if (!protocolCb.isChecked) {
                                wolfActivity?.let { ToastUtils.show(it, getString(R.string.com_dordanor_oversea_protocol_must_be_agree)) }
                                return
                            }
                            if (userNameEt.text.isBlank()) {
                                wolfActivity?.let { ToastUtils.show(it, getString(R.string.com_dordanor_oversea_account_cannot_blank)) }
                                return
                            }
                            if (userPasswordEt.text.isBlank()) {
                                wolfActivity?.let { ToastUtils.show(it, getString(R.string.com_dordanor_oversea_pwd_cannot_blank)) }
                                return
                            }
                            login(context, userNameEt.text.toString(), userPasswordEt.text.toString(), false, true)
                        } else {
                            val emailValue = bindDate.data.email
                            // A bound email exists, so a reset mail is requested for that address
                            // instead of logging in.
                            HttpApi.resetPassword(emailValue, object : HttpCallback<ResponeBaseBean>() {
                                // onFinish dismisses the dialog on both success and error, so the
                                // onError below does not need to.
                                override fun onFinish() {
                                    super.onFinish()
                                    LoadingDialog.dismiss()
                                }

                                override fun onSuccess(data: ResponeBaseBean) {
                                    wolfActivity?.let { ToastUtils.show(it, getString(R.string.com_dordanor_oversea_email_has_been_send)) }
                                }

                                override fun onStart(request: Request<ResponeBaseBean, out Request<Any, Request<*, *>>>) {
                                    super.onStart(request)
                                    LoadingDialog.show(childFragmentManager, getString(R.string.com_dordanor_oversea_loading_text)).setOnCancelListener { ToastUtils.cancelRequest(request) }
                                }

                                override fun onError(errorMsg: String?, code: Int) {
                                    wolfActivity?.let { ToastUtils.show(it, errorMsg) }
                                }
                            })
                        }
                    }
                }
            }

            override fun onFailure(request: Request<BindEmailDate, out Request<Any, Request<*, *>>>) {
                activity?.startActivity(Intent(activity, LoadingActivity::class.java))
            }

            override fun onError(errorMsg: String, code: Int) {
                wolfActivity?.let { ToastUtils.show(it, errorMsg) }
            }
        })
    }

    /**
     * Restores the stored current user into the fields and may log in at once; called from
     * onCreateView and again each time the fragment is shown.
     */
    private fun initUserInfo() {
        if (UserUtils.getCurrentUser() != null) {
            val user = UserUtils.getCurrentUser()
            userNameEt.setText(user.account)
            userPasswordEt.setText(user.password)
            // Auto login depends on a flag that every successful login sets true at the top of
            // login's success path.
            if (SdkPreferences.canAutoLogin(context)) {
                login(
                    context,
                    userNameEt.text.toString(),
                    userPasswordEt.text.toString(),
                    false,
                    false
                )
            }
        }

        // Adding TYPE_CLASS_TEXT to a variation flag gives the same value as a bitwise OR, since
        // their bits do not overlap; checked shows the password, unchecked masks it.
        passwordShowCb.setOnCheckedChangeListener { compoundButton, isChecked ->
            userPasswordEt.inputType = if (isChecked) InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

    /**
     * 登录
     * @param isRegister 是注册成功后登录的
     * @param needBindEmail 是否需要绑定邮箱
     */
    fun login(context: Context?, account: String, pwd: String, isRegister: Boolean, needBindEmail: Boolean) {

        // The pay-status manager is reset before each login request.
        WolfSdk.sdkFloatWindiwPayStatusManager.resetStatus()
        HttpApi.userLogin(account, pwd, object : HttpCallback<LoginResult?>() {
            override fun onSuccess(result: LoginResult?) {
                result?.apply {
                    // On success the session fields are all written to preferences before the user
                    // listener is told, so the listener can read them.
                    WolfSdk.preferences.contactWay = result.data?.contact_way
                    WolfSdk.isLogin=true
                    WolfSdk.preferences.setLogin(true)
                    SdkPreferences.setAutoLogin(WolfSdk.app, true)
                    // The stored user pairs the account returned by the server with the password
                    // typed locally.
                    UserUtils.saveCurrentUser(User(result.data.account, pwd).setRemember(true))
                    WolfSdk.preferences.email=result.data.email
                    WolfSdk.preferences.account=result.data?.account?:""
                    WolfSdk.preferences.userId = result.data?.id
                    WolfSdk.preferences.savePassword(false)
                    // When the response has no use_third_pay value, 1 is stored.
                    WolfSdk.preferences.useThirdPay = result.data.use_third_pay ?:1
                    // The response's token is stored, so the later requests send it.
                    WolfSdk.preferences.token = result.data.token
                    WolfSdk.preferences.slug= result.data?.slug?:""
                    // The listener receives the whole login data object.
                    WolfSdk.getUserListener()?.loginSuccess(result.data)
                    // 获取支持第三方支付的产品id
                    WolfSdk.queryProductIdsFromServerForThirdPay()
                    WolfSdk.connectToPlayBillingService()
                    //获取支付界面的底部信息
                    WolfSdk.queryPayBottomMsg()

                    //上报事件
                    AnalyticsTracker.logEvent(wolfActivity?.applicationContext, "af_login", null)
                    // The user id is also stored in SessionStore, alongside the preferences copy.
                    SessionStore.saveUserId(result.data?.id)
                    // The Firebase login event carries name, slug and email, with an empty string
                    // for each missing value.
                    WolfSdk.firebaseAnalytics.logEvent("login", Bundle().apply {
                        putString("name", result.data?.nick_name?:"")
                        putString("slug", result.data?.slug?:"")
                        putString("email", result.data?.email?:"")
                    })
                    // The slug is written a second time, under the "GAME" group, through
                    // SdkPreferences.
                    SdkPreferences.putValue(context,"GAME","slug",result.data.slug)
                    // On success the host removes this fragment before the registration events and
                    // the email prompt run.
                    wolfActivity?.removeFragment(this@LoginFragment)
                    // Only logins that follow a registration send af_complete_registration and the
                    // Firebase sign_up event.
                    if (isRegister) {
                        val values = HashMap<String, Any?>().apply {
                            put("af_registration_method", "northstar")
                            put("slug", result.data.slug)
                        }
                        AnalyticsTracker.logEvent(wolfActivity, "af_complete_registration", values)
                        WolfSdk.firebaseAnalytics.logEvent("sign_up", Bundle().apply {
                            putString("name", result.data?.nick_name?:"")
                            putString("slug", result.data?.slug?:"")
                            putString("account", result.data?.account?:"")
                        })
                    }
                }
                // This branch sits outside result?.apply, so the email-binding prompt runs even
                // when the result is null.
                if (needBindEmail) {
                    wolfActivity?.let { activity ->
                        ToastUtils.show(activity, "您还未绑定邮箱，请先绑定邮箱")
                    }
                    wolfActivity?.checkEmailBind(requireContext())
                }
            }

            // Same pattern as the other requests: the dialog is shown at start and cancelling it
            // cancels the login call.
            override fun onStart(request: Request<LoginResult?, out Request<Any, Request<*, *>>>) {
                super.onStart(request)
                LoadingDialog.show(
                    childFragmentManager,
                    getString(R.string.com_dordanor_oversea_loging_in)
                )
                    .setOnCancelListener { ToastUtils.cancelRequest(request) }
            }

            override fun onError(errorMsg: String?, code: Int) {
                // In the email-binding flow the server's message is prefixed with the not-bound
                // notice, so the user sees both reasons.
                if (needBindEmail) {
                    wolfActivity?.let { activity ->
                        ToastUtils.show(activity, "您还未绑定邮箱，" + errorMsg)
                    }
                } else {
                    wolfActivity?.let { activity ->
                        ToastUtils.show(activity, errorMsg)
                    }
                }
                // The user listener is told of the failure with the same message the toast shows.
                WolfSdk.getUserListener()?.loginFail(errorMsg)
                LoadingDialog.dismiss()
            }
        })
    }

    /**
     * Only passes the result to the superclass; this fragment does no handling of its own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The saved-user list is read here so it is ready before onCreateView calls setupUserList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userList = UserUtils.getAllUser()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every view is bound here before initUserInfo and setupUserList, which both use these
        // fields.
        contentView = inflater.inflate(R.layout.com_dordanor_oversea_login_fragment, container, false)
        userNameEt = contentView.findViewById(R.id.com_dordanor_oversea_login_login_name_et)
        userPasswordEt = contentView.findViewById(R.id.com_dordanor_oversea_login_login_pwd_et)
        userListDropIv = contentView.findViewById(R.id.com_dordanor_oversea_login_drop_down_list_iv)
        userLoginIv = contentView.findViewById(R.id.com_dordanor_oversea_login_iv)
        userListLv = contentView.findViewById(R.id.com_dordanor_oversea_login_account_lv)
        passwordShowCb = contentView.findViewById(R.id.com_dordanor_oversea_login_see_pwd_cb)
        protocolTv = contentView.findViewById(R.id.com_dordanor_oversea_login_protocol_tv)
        protocolCb = contentView.findViewById(R.id.com_dordanor_oversea_login_protocol_cb)
        fastLoginTv = contentView.findViewById(R.id.com_dordanor_oversea_fast_login_tv)
        changePasTv = contentView.findViewById(R.id.com_dordanor_oversea_change_pas_tv)
        serviceMtv = contentView.findViewById(R.id.login_horse_race_lamp)
        // initUserInfo runs first and may start an auto login while the view is still being built.
        initUserInfo()
        setupUserList()
        return contentView
    }

    /**
     * Runs after onCreateView, so the remembered-password values set here replace the ones
     * initUserInfo put in the fields.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The checkbox is ticked when any non-empty agreement value is stored; the click listener
        // below writes "1" when ticked and an empty string when not.
        protocolCb.isChecked = !WolfSdk.preferences.protocolAgree.isNullOrEmpty()
        val savedServiceContent = WolfSdk.preferences.serviceText

        if(!TextUtils.isEmpty(savedServiceContent)){
            serviceMtv.text = savedServiceContent
        }

        // When remember-password is on, the saved account and password fill the fields and the
        // password is left readable.
        if (WolfSdk.preferences.isRememberPassword) {
            userNameEt.setText(WolfSdk.preferences.savedAccount)
            userPasswordEt.setText(WolfSdk.preferences.savedPassword)
            userPasswordEt.inputType =
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }

        protocolCb.setOnClickListener {
            // By the time the click listener runs the checkbox has already toggled, so isChecked
            // holds the new state.
            val savedAgreeState = if (!protocolCb.isChecked) "" else "1"
            WolfSdk.preferences.protocolAgree = savedAgreeState
        }
        changePasTv.setOnClickListener {
            onChangePassword()
        }
        // Guest login requires protocol agreement before any request is made.
        fastLoginTv.setOnClickListener {
            if (!protocolCb.isChecked) {
                wolfActivity?.let {
                    ToastUtils.show( it, getString(R.string.com_dordanor_oversea_protocol_must_be_agree))

                }
                return@setOnClickListener
            }
            fastLogin()
        }
        // Checks run in a fixed order, agreement, then account, then password, and the first
        // failure shows its toast and stops.
        userLoginIv.setOnClickListener {
            if (!protocolCb.isChecked) {
                wolfActivity?.let { ToastUtils.show(it, getString(R.string.com_dordanor_oversea_protocol_must_be_agree)) }
                return@setOnClickListener
            }
            if (userNameEt.text.isBlank()) {
                wolfActivity?.let { ToastUtils.show(it, getString(R.string.com_dordanor_oversea_account_cannot_blank)) }
                return@setOnClickListener
            }
            if (userPasswordEt.text.isBlank()) {
                wolfActivity?.let { ToastUtils.show(it, getString(R.string.com_dordanor_oversea_pwd_cannot_blank)) }
                return@setOnClickListener
            }
            // A plain login, with no registration events and no email-binding prompt.
            login(context, userNameEt.text.toString(), userPasswordEt.text.toString(), false, false)
        }
        // Opens the protocol page through the host, passing the privacy URL and a fixed source
        // value in a Bundle.
        protocolTv.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("url", PrivacyPolicy.privacyUrl)
            bundle.putString("source", "dLEAdfEEWEW")
            wolfActivity?.showProtocol(bundle)
        }
    }

    /**
     * Only calls the superclass; no view references are cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * When shown again the fields and saved list are reloaded, which can also start another auto
     * login through initUserInfo.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            initUserInfo()
            setupUserList()
        }
    }
}
