/*
 * A bare activity that only inflates its spinner layout. It can be opened by ActivityRouter.open
 * and closed by ActivityStack.finish, both of which use the simple class name.
 */
package com.dordanor.oversea.ui.activity

import android.app.Activity
import android.os.Bundle
import com.dordanor.oversea.R

/**
 * A spinner over the game while a Google Play order is pending; closed by
 * ActivityStack.finish.
 */
class LoadingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.com_dordanor_oversea_activity_loading)
    }
}
