/*
 * Builds a new ServiceClient for WolfSdk.app on each call, and can also be called as a plain
 * function.
 */
package com.dordanor.oversea

import com.dordanor.oversea.SdkPreferences.ServiceClient

internal object ServiceClientFactory : () -> ServiceClient {

    fun create(): ServiceClient = ServiceClient(WolfSdk.app)

    override fun invoke(): ServiceClient = create()
}
