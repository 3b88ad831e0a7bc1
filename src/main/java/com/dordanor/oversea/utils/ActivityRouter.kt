/*
 * Builds an explicit intent for a class in the ui.activity package and starts it from the
 * application. A name with no such class makes Class.forName throw ClassNotFoundException.
 */
package com.dordanor.oversea.utils

import android.content.Intent
import com.dordanor.oversea.WolfSdk

/**
 * Starts one of the SDK's activities (package ui.activity) by its simple class name.
 */
object ActivityRouter {

    fun open(simpleName: String) {
        val intent = Intent(WolfSdk.app, Class.forName("com.dordanor.oversea.ui.activity.$simpleName"))
        // Started from the application context, which needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        WolfSdk.app.startActivity(intent)
    }
}
