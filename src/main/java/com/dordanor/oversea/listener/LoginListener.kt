/*
 * Callbacks toward the game: login success with nullable user data, failure with a nullable
 * message, and logout.
 */
package com.dordanor.oversea.listener

import com.dordanor.oversea.http.bean.LoginResult

/**
 * The game's login callbacks, set through WolfSdk.setUserListener.
 */
interface LoginListener {

    fun loginSuccess(data: LoginResult.DataBean?)

    fun loginFail(message: String?)

    fun logout()
}
