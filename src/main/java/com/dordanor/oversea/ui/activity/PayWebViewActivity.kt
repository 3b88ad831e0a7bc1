/*
 * start packs the pay URL and a one-line title into the intent, and onCreate reads both back. The
 * title goes into the header text view and the URL into the WebView. The activity keeps no state
 * beyond those two extras.
 */
package com.dordanor.oversea.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.dordanor.oversea.R

/**
 * The web (H5) pay page of an order, under a line naming what is paid for.
 */
class PayWebViewActivity : Activity() {

    companion object {

        fun start(
            activity: Activity?, url: String, server: String, roleName: String,
            productName: String, gamePrice: String
        ) {
            // Like the rest of PayOrderCallback, nothing opens without an activity.
            if (activity == null) return
            val intent = Intent(activity, PayWebViewActivity::class.java)
            intent.putExtra("url", url)
            // For example, product Gems at 4.99 for role Hero on server S1 gives "Gems  4.99
            // (Hero, S1)", with two spaces between the parts.
            intent.putExtra("title", "$productName  $gamePrice  ($roleName, $server)")
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.com_dordanor_oversea_activity_pay_web_view)
        findViewById<TextView>(R.id.com_dordanor_oversea_pay_web_view_title_tv)?.text =
            intent.getStringExtra("title")
        val webView = findViewById<WebView>(R.id.com_dordanor_oversea_pay_web_view)!!
        // The pay page is a script page, and its links stay in this view.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // A missing url extra loads an empty address instead of passing null.
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
