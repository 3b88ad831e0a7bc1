/*
 * Holds one flag, whether a payment is running; both methods clear it.
 */
package com.dordanor.oversea.http

/**
 * Pay status of the logged-in account for the SDK's float window. It starts as "no payment in
 * progress" when the SDK is initialized, and every login starts it again from there, so one
 * account's status is never carried over to the next.
 */
class FloatWindowPayStatusManager {

    /**
     * Volatile, so a reset made on one thread is seen at once by readers on another.
     */
    @Volatile
    private var paying = false

    fun initialize() {
        paying = false
    }

    fun resetStatus() {
        paying = false
    }
}
