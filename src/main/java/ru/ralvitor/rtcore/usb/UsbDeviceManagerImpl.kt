/*
 * Tracks USB smart-card devices, asks the system for permission to use each one in turn, and
 * reports granted and removed devices to the listener. Devices already present at construction,
 * and devices announced by attach broadcasts, are queued as PendingPermissionRequest entries. A
 * loop on a dedicated single thread takes one entry, calls requestPermission on the main thread,
 * then suspends until the receiver reports the permission result through a one-slot channel.
 * Detach broadcasts drop queued entries for that device and notify the listener. close must be
 * called to unregister the receiver and stop the loop and its thread.
 */
package ru.ralvitor.rtcore.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.core.content.ContextCompat

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.getParcelableExtraCompat
import ru.ralvitor.shared.utility.isAndroidAtLeast

@Suppress("BlockingMethodInNonBlockingContext")
public class UsbDeviceManagerImpl(
    context: Context,
    private val usbManager: UsbManager,
    private val listener: UsbDeviceManager.Listener,
    private val mainScope: CoroutineScope,
) : UsbDeviceManager {
    private val appContext = context.applicationContext

    /**
     * A single thread owned by this instance, so the blocking take() in the request loop never
     * ties up the main thread or shared dispatcher threads; it is closed in close().
     */
    private val requestPermissionsDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * A thread-safe queue, because the receiver adds and removes entries on the main thread while
     * the loop takes them on the dispatcher thread.
     */
    private val pendingPermissionRequests = LinkedBlockingQueue<PendingPermissionRequest>()
    /**
     * One buffered slot keeps a permission result that arrives before the loop reaches receive(),
     * so the loop does not wait for a signal that was already sent.
     */
    private val usbPermissionCompleted = Channel<Unit>(capacity = 1)

    /**
     * The explicit package limits the broadcast to this app, matching the not-exported receiver
     * registration.
     */
    private val permissionIntent =
        Intent(ACTION_USB_PERMISSION)
            .setPackage(appContext.packageName)

    private val broadcastReceiver = registerBroadcastReceiver(appContext)

    /**
     * Declared after the queue and channel so both are initialized before the loop first uses
     * them; the loop blocks until init or the receiver enqueues something.
     */
    private var requestPermissionsJob: Job? = launchRequestPermissionsJob()

    init {
        // Devices plugged in before construction produce no attach broadcast, so they are queued
        // here.
        usbManager.deviceList.values.filter(UsbDevice::hasSmartCardInterface).forEach { device ->
            enqueuePermissionRequest(appContext, device)
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun launchRequestPermissionsJob() =
        mainScope.launch(requestPermissionsDispatcher) {
            // Each iteration handles exactly one request, so at most one system permission prompt
            // is outstanding at a time.
            while (isActive) {
                // Blocking method; cancelling the job interrupts it
                val (intent, device) = runInterruptible { pendingPermissionRequests.take() }
                Logger.d(UsbDeviceManager::class.qualifiedName) { "Requesting usb permission for device ${device.deviceName}" }

                // Request the permission on the main thread
                withContext(Dispatchers.Main) {
                    // The result comes back as the ACTION_USB_PERMISSION broadcast, sent through
                    // the pending intent.
                    usbManager.requestPermission(device, intent)
                }

                // Wait for the request permission operation to complete
                usbPermissionCompleted.receive()
            }
        }

    private fun enqueuePermissionRequest(context: Context, device: UsbDevice) {
        // Every device uses request code 0 and the same base intent; the system adds the device
        // and the granted flag as extras when it fires the intent.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, permissionIntent, PERMISSION_REQUEST_FLAGS)
        pendingPermissionRequests.add(PendingPermissionRequest(pendingIntent, device))
    }

    /**
     * The receiver is unregistered first so no broadcast enqueues or signals during teardown;
     * every device in deviceList is then reported detached before the queue, loop, thread and
     * channel are shut down.
     */
    override fun close(context: Context) {
        val appContext = context.applicationContext
        unregisterBroadcastReceiver(appContext)
        usbManager.deviceList.values.forEach(::detachDevice)
        pendingPermissionRequests.clear()
        requestPermissionsJob?.cancel()
        requestPermissionsJob = null
        requestPermissionsDispatcher.close()
        usbPermissionCompleted.cancel()
    }

    private fun registerBroadcastReceiver(context: Context): BroadcastReceiver {
        val broadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Logger.d(UsbDeviceManager::class.qualifiedName) { "onReceive($intent)" }

                    val action = intent.action
                    val device = getParcelableExtraCompat(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    // Broadcasts without a device, or for a device that fails
                    // hasSmartCardInterface, are ignored.
                    if (device != null && device.hasSmartCardInterface()) {
                        when (action) {
                            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                                enqueuePermissionRequest(context, device)
                            }

                            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                                // Removes a still-queued request so the loop never prompts for a
                                // device that has been unplugged.
                                pendingPermissionRequests.removeIf { it.usbDevice == device }
                                detachDevice(device)
                            }

                            ACTION_USB_PERMISSION -> {
                                // Wakes the waiting loop so the next queued device can be
                                // requested, whether or not permission was granted.
                                val result = usbPermissionCompleted.trySend(Unit)
                                if (!result.isSuccess) {
                                    Logger.e(UsbDeviceManager::class.qualifiedName) {
                                        "Failed to send permission request completion event due to unexpected state, result: $result"
                                    }
                                }
                                // The device is attached only if the broadcast reports a grant and
                                // the manager confirms it; for example, a denied dialog sends
                                // false and the listener is not called.
                                val hasPermission =
                                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) &&
                                        usbManager.hasPermission(device)
                                if (hasPermission) {
                                    attachDevice(device)
                                }
                            }

                            else -> Unit
                        }
                    }
                }
            }

        // RECEIVER_NOT_EXPORTED stops other apps from delivering these actions to this receiver.
        ContextCompat.registerReceiver(
            context,
            broadcastReceiver,
            INTENT_FILTER,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        return broadcastReceiver
    }

    private fun unregisterBroadcastReceiver(context: Context) = context.unregisterReceiver(broadcastReceiver)

    private fun attachDevice(device: UsbDevice) = listener.onDeviceAttached(device)

    private fun detachDevice(device: UsbDevice) = listener.onDeviceDetached(device)
}

/*
 * Defines the permission action, PendingIntent flags and broadcast filter shared by
 * UsbDeviceManagerImpl, plus a Context extension that looks up the USB system service and logs a
 * warning when it is unavailable.
 */
internal const val ACTION_USB_PERMISSION = "ru.ralvitor.rtcore.usb.UsbDeviceManager.action.USB_PERMISSION"

/**
 * From Android S on, the intent must be mutable so the system can add the device and the granted
 * extras.
 */
internal val PERMISSION_REQUEST_FLAGS = run {
    if (isAndroidAtLeast(Build.VERSION_CODES.S)) {
        PendingIntent.FLAG_MUTABLE
    } else {
        0
    }
}

/**
 * Covers device attach, device detach and this app's own permission result.
 */
internal val INTENT_FILTER =
    IntentFilter().apply {
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        addAction(ACTION_USB_PERMISSION)
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

public val Context.usbManager: UsbManager?
    get() {
        // Null when the service is missing or is not a UsbManager; callers must handle that case.
        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager
        if (usbManager == null) {
            Logger.w(UsbDeviceManager::class.qualifiedName) {
                "Ralvitor will not be reachable via USB: UsbManager not found"
            }
        }
        return usbManager
    }
