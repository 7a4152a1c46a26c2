package ru.ralvitor.rttransport

import android.app.Application

/**
 * Bundles the application with its process lifecycle observer and optional NFC lifecycle
 * callbacks.
 */
private data class LifecycleAutoApiData(
    val application: Application,
    val processLifecycleObserver: RtTransportProcessLifecycleObserver,
    val nfcLifecycleCallbacks: RtTransportNfcLifecycleCallbacks?
)
