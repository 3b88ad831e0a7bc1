/*
 * Writes session values into one private preferences file, each with an asynchronous apply;
 * nothing here reads them back. saveRoleInfo writes its seven values in a single edit, so they are
 * committed together.
 */
package com.dordanor.oversea.utils

import android.content.Context
import android.content.SharedPreferences
import com.dordanor.oversea.WolfSdk

/**
 * The session of the last login and pay order: token, user id and the role that paid.
 */
object SessionStore {

    private val store: SharedPreferences
        get() = WolfSdk.app.getSharedPreferences("com_dordanor_oversea_session", Context.MODE_PRIVATE)

    fun save(token: String?) {
        // A null token removes the key, because Editor.putString treats null as a removal.
        store.edit().putString("token", token).apply()
    }

    fun saveUserId(userId: String?) {
        store.edit().putString("user_id", userId).apply()
    }

    fun saveRoleInfo(
        roleName: String, serverName: String, serverId: String, roleId: String, price: String,
        productName: String, productId: String
    ) {
        store.edit().putString("role_name", roleName).putString("server_name", serverName)
            .putString("server_id", serverId).putString("role_id", roleId).putString("price", price)
            .putString("product_name", productName).putString("product_id", productId).apply()
    }
}
