/*
 * Collects an email address and asks the server to bind it. onCreateView binds the views, so the
 * listeners set later in onActivityCreated depend on that order. The send button validates the
 * input and shows a loading dialog while HttpApi.bindEmail runs. On success or error it shows a
 * toast and removes this fragment through the host, and the close icon removes it directly.
 */
package com.dordanor.oversea.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.dordanor.oversea.R
import com.dordanor.oversea.dialog.LoadingDialog
import com.dordanor.oversea.http.HttpCallback
import com.dordanor.oversea.http.HttpApi
import com.dordanor.oversea.http.bean.ResponeBaseBean
import com.dordanor.oversea.utils.EmailUtils
import com.dordanor.oversea.utils.ToastUtils
import com.lzy.okgo.request.base.Request

class EmailBindFragment : BaseDialogFragment(){

    private lateinit var closeIv: ImageView
    private lateinit var emailEditText: EditText
    private lateinit var sendButton: Button

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        closeIv.setOnClickListener{
            wolfActivity?.removeFragment(this)
        }

        sendButton.setOnClickListener{

            // Blank input, meaning empty or whitespace only, stops here with a toast before the
            // format check, so no request is sent.
            if (emailEditText.text.toString().isBlank()){
                wolfActivity?.let { activity ->
                    ToastUtils.show(activity, "邮箱地址不能为空")
                }
                return@setOnClickListener
            }

            if (!EmailUtils.isEmail(emailEditText.text.toString())){
                wolfActivity?.let { activity ->
                    ToastUtils.show(activity, "邮箱地址格式不正确")
                }
                return@setOnClickListener
            }

            // The raw text is sent untrimmed; by this point it has passed both checks above.
            HttpApi.bindEmail(emailEditText.text.toString(), object: HttpCallback<ResponeBaseBean>(){
                override fun onFinish() {
                    super.onFinish()
                    // Dismisses the loading dialog that onStart showed for this request.
                    LoadingDialog.dismiss()
                }

                override fun onStart(request: Request<ResponeBaseBean, out Request<Any, Request<*, *>>>?) {
                    // The loading dialog lives in childFragmentManager, and cancelling it hands
                    // the request to ToastUtils.cancelRequest.
                    LoadingDialog.show(childFragmentManager, "加载中")
                        .setOnCancelListener{
                            ToastUtils.cancelRequest(request)
                        }
                }

                override fun onSuccess(data: ResponeBaseBean) {
                    wolfActivity?.let { activity ->
                        ToastUtils.show(activity, "邮件发送成功，请注意查收")
                    }
                    wolfActivity?.removeFragment(this@EmailBindFragment)
                }

                // An error also removes the fragment, so retrying means reopening it; message may
                // be null.
                override fun onError(message: String?, code: Int) {
                    wolfActivity?.let { activity ->
                        ToastUtils.show(activity, message)
                    }
                    wolfActivity?.removeFragment(this@EmailBindFragment)
                }
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated without attaching to container. The lateinit views must be bound
        // here before onActivityCreated reads them.
        val view = inflater.inflate(R.layout.com_dordanor_oversea_email_bind, container, false)
        closeIv = view.findViewById(R.id.com_dordanor_oversea_email_bind_close_iv)
        emailEditText = view.findViewById(R.id.com_dordanor_oversea_email_bind_email_et)
        sendButton = view.findViewById(R.id.com_dordanor_oversea_email_bind_send_bt)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
