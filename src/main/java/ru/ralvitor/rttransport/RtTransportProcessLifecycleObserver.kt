package ru.ralvitor.rttransport

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Initializes [RtCore] when the process comes to the foreground and finalizes it when it leaves.
 */
internal class RtTransportProcessLifecycleObserver(
    private val application: Application,
    private val rtCore: RtCore,
    private val initParameters: InitParameters
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        rtCore.doInitialize(application, initParameters)
    }

    override fun onStop(owner: LifecycleOwner) {
        rtCore.doFinalize(application)
    }
}
