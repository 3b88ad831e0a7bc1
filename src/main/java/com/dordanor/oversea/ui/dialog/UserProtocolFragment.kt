/*
 * Shows a protocol page from the "url" argument in a WebView, with a progress bar and a failure
 * layout driven by the WebView callbacks. onCreateView binds the views and starts loading, and
 * onActivityCreated then wires the back and reload buttons, so the views must exist first. The
 * back icon acts only when the "source" argument equals one fixed value; in that case the host
 * shows its login screen.
 */
package com.dordanor.oversea.ui.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dordanor.oversea.R

class UserProtocolFragment : BaseDialogFragment(){

    companion object

    private lateinit var backImage: ImageView
    private lateinit var protocolWebView: WebView
    private lateinit var loadingBar: ProgressBar
    private lateinit var loadFailLayout: View
    private lateinit var titleView: TextView
    private lateinit var reloadButton: Button

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        backImage.setOnClickListener{
            // A missing argument bundle gives null and a missing key gives an empty string.
            // Neither matches, so the click then does nothing.
            val source = arguments?.getString("source", "")
            if (source == "dLEAdfEEWEW") {
                wolfActivity?.showLogin()
            }
        }

        reloadButton.setOnClickListener{
            // Reload reuses the WebView's current page, and the progress callback hides the
            // failure layout again once progress reaches 1 to 99.
            protocolWebView.reload()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.com_dordanor_oversea_user_protocl_dialog, container, false)
        backImage = view.findViewById(R.id.com_dordanor_oversea_user_protocol_dialog_back_iv)
        protocolWebView = view.findViewById(R.id.com_dordanor_oversea_user_protocol_dialog_web_view)
        titleView = view.findViewById(R.id.com_dordanor_oversea_user_protocol_dialog_title_textView)
        loadingBar = view.findViewById(R.id.com_dordanor_oversea_user_protocol_dialog_progress_bar)
        loadFailLayout = view.findViewById(R.id.com_dordanor_oversea_user_protocol_dialog_load_fail_layout)
        reloadButton = view.findViewById(R.id.com_dordanor_oversea_user_protocol_dialog_reload_btn)

        // A fully transparent background lets the dialog's own layout show behind the page.
        protocolWebView.setBackgroundColor(Color.parseColor("#00000000"))
        // url is null when no arguments were set.
        val url = arguments?.getString("url", "")
        protocolWebView.loadUrl(url)

        protocolWebView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(
                view: WebView?,
                newProgress: Int
            ) {
                super.onProgressChanged(view, newProgress)
                // Progress 0 changes nothing. 1 to 99 shows the bar and hides any earlier failure,
                // and 100 hides only the bar, so a failure shown during this load stays visible.
                when (newProgress) {
                    in 1..99 -> {
                        loadFailLayout.visibility = View.GONE
                        loadingBar.visibility = View.VISIBLE
                    }
                    100 -> {
                        loadingBar.visibility = View.GONE
                    }
                }
            }

        }

        protocolWebView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Each error reported here shows the failure layout, which stays until a later
                // load reports progress between 1 and 99.
                loadFailLayout.visibility = View.VISIBLE
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
