package ru.ralvitor.rttransport

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Enables NFC foreground dispatch for the resumed activity, disables it when the activity pauses,
 * and hands the resumed activity's intent to [RtCore], as an activity would from onNewIntent.
 */
internal class RtTransportNfcLifecycleCallbacks(
    application: Application,
    private val rtCore: RtCore
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        synchronized(rtCore) {
            rtCore.doEnableNfcForegroundDispatch(activity)
            rtCore.doHandleNfcIntent(activity.intent)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        synchronized(rtCore) {
            rtCore.doDisableNfcForegroundDispatch(activity)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
