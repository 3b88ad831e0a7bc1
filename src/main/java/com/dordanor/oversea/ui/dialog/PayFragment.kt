/*
 * newInstance stores the nine order values in the fragment arguments, which survive the fragment
 * being recreated. onCreateView shows three of them, together with the stored pay message, and
 * wires two buttons. Each button passes all nine values and the host activity through pay to a
 * WolfSdk pay method, so both pay paths receive the same argument order.
 */
package com.dordanor.oversea.ui.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dordanor.oversea.R
import com.dordanor.oversea.WolfSdk

/**
 * The pay screen: product, price, the server's pay message, and a button for each way to pay.
 */
class PayFragment : BaseDialogFragment() {

    companion object {

        fun newInstance(
            gamePrice: String?, gamePriceCurrencyCode: String?, gameProductId: String?,
            gameOrderId: String?, roleName: String?, server: String?, productName: String?,
            callbackUrl: String?, extend: String?
        ): PayFragment {
            val fragment = PayFragment()
            fragment.arguments = Bundle().apply {
                putString("gamePrice", gamePrice)
                putString("gamePriceCurrencyCode", gamePriceCurrencyCode)
                putString("gameProductId", gameProductId)
                putString("gameOrderId", gameOrderId)
                putString("role_name", roleName)
                putString("server", server)
                putString("PRODUCT_NAME", productName)
                putString("CALLBACK_URL", callbackUrl)
                putString("EXTEND", extend)
            }
            return fragment
        }
    }

    /**
     * Absent or null arguments read as empty strings, so the pay methods and text views never
     * receive null.
     */
    private fun arg(key: String): String = arguments?.getString(key) ?: ""

    /**
     * The function type fixes the order: activity, price, currency, product id, order id, role,
     * server, product name, callback URL, extend. WolfSdk.googlePay and otherPay must match this
     * shape for the method references to compile. requireActivity throws if the fragment is
     * detached.
     */
    private fun pay(payBy: (Activity, String, String, String, String, String, String, String, String, String) -> Unit) {
        payBy(
            requireActivity(), arg("gamePrice"), arg("gamePriceCurrencyCode"), arg("gameProductId"),
            arg("gameOrderId"), arg("role_name"), arg("server"), arg("PRODUCT_NAME"),
            arg("CALLBACK_URL"), arg("EXTEND")
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.com_dordanor_oversea_pay_fragment, container, false)
        view.findViewById<TextView>(R.id.com_dordanor_oversea_pay_product_name_tv)?.text = arg("PRODUCT_NAME")
        view.findViewById<TextView>(R.id.com_dordanor_oversea_pay_price_tv)?.text =
            arg("gamePrice") + " " + arg("gamePriceCurrencyCode")
        view.findViewById<TextView>(R.id.com_dordanor_oversea_pay_bottom_msg_tv)?.text =
            WolfSdk.preferences.payBottomMsg
        view.findViewById<Button>(R.id.com_dordanor_oversea_pay_google_bt)?.setOnClickListener {
            pay(WolfSdk::googlePay)
        }
        view.findViewById<Button>(R.id.com_dordanor_oversea_pay_other_bt)?.setOnClickListener {
            pay(WolfSdk::otherPay)
        }
        return view
    }
}
