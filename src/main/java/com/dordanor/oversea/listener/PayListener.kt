/*
 * A single callback toward the game, with no arguments, made after a payment succeeds.
 */
package com.dordanor.oversea.listener

/**
 * The game's pay callback, set through WolfSdk.setPayListener.
 */
interface PayListener {

    fun paySuccess()
}
