/*
 * Holds each activity from creation to destruction through the lifecycle callbacks, and finish
 * looks activities up by simple class name. Only the create and destroy callbacks do anything; the
 * others are empty.
 */
package com.dordanor.oversea.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The app's live activities, tracked through the lifecycle callbacks WolfSdk.sdkInitialize
 * registers.
 */
object ActivityStack : Application.ActivityLifecycleCallbacks {

    private val activities = mutableListOf<Activity>()

    /**
     * Finishes every live activity whose class has this simple name.
     */
    fun finish(simpleName: String) {
        // filter iterates over a new list, so the live list may change while activities finish. A
        // name with no match does nothing.
        activities.filter { it.javaClass.simpleName == simpleName }.forEach { it.finish() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
