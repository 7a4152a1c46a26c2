/*
 * Tracks bonded Bluetooth classic devices that pass isRalvitorBluetoothClassic, keyed by address,
 * and forwards their connect and disconnect events to the outer listener. At startup it fills the
 * map from the adapter's bonded list and registers a receiver for adapter state, bond state and
 * ACL disconnect broadcasts. On Android 12 and later, both of these steps run only inside the
 * BLUETOOTH_CONNECT permission block. A bond creates a BtBondedDeviceImpl, subscribes this manager
 * to it and initializes it, in place of any earlier device for the address. An unbond or the
 * adapter turning off removes that device and closes it on the IO dispatcher. close cancels any
 * pending permission wait, unregisters the receiver and closes every tracked device.
 */
package ru.ralvitor.rtcore.bluetooth.device

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.annotation.AnyThread
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.ralvitor.rtcore.utils.ContextCloseable
import ru.ralvitor.shared.utility.getParcelableExtraCompat
import ru.ralvitor.shared.utility.isAndroidAtLeast
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.runWithPermission
import android.bluetooth.BluetoothManager
import android.content.IntentFilter
import ru.ralvitor.shared.utility.hasPermission

internal class BtBondedDeviceManager(
    private val bluetoothAdapter: BluetoothAdapter,
    private val listener: BtBondedDevice.Listener,
    context: Context,
    private val mainScope: CoroutineScope
) : BtBondedDevice.Listener, ContextCloseable {

    /**
     * Set only on Android 12 and later; it is cancelled in close so that a still-pending
     * permission block does not seed devices or register a receiver afterwards.
     */
    private var runWithPermissionJob: Job? = null

    /**
     * Holds an entry from bonding until an unbond, adapter shutdown or close removes it. Concurrent,
     * because link-loss coroutines read it on IO while the main thread changes it.
     */
    private val bondedDevices = ConcurrentHashMap<String, BtBondedDevice>()

    /**
     * Stays null until registration runs, and unregisterBroadcastReceiver skips it while it is
     * null.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    init {
        val appContext = context.applicationContext
        // On Android 12 and later, reading bonded devices requires BLUETOOTH_CONNECT, so seeding
        // and receiver registration wait for the grant; older versions do both immediately.
        if (isAndroidAtLeast(Build.VERSION_CODES.S)) {
            runWithPermissionJob = mainScope.runWithPermission(
                appContext,
                Manifest.permission.BLUETOOTH_CONNECT
            ) {
                Logger.d(BtBondedDeviceManager::class.qualifiedName) {
                    "Permission granted: ${Manifest.permission.BLUETOOTH_CONNECT}"
                }
                onBluetoothAdapterStateChanged(bluetoothAdapter.isEnabled)
                broadcastReceiver = registerBroadcastReceiver(appContext)
            }
        } else {
            onBluetoothAdapterStateChanged(bluetoothAdapter.isEnabled)
            broadcastReceiver = registerBroadcastReceiver(appContext)
        }
    }

    @AnyThread
    override fun onBondedDeviceConnected(device: BtBondedDevice) {
        listener.onBondedDeviceConnected(device)
    }

    @AnyThread
    override fun onBondedDeviceDisconnected(device: BtBondedDevice?) {
        listener.onBondedDeviceDisconnected(device)
    }

    override fun close(context: Context) {
        runWithPermissionJob?.cancel()

        val appContext = context.applicationContext
        unregisterBroadcastReceiver(appContext)
        clearBondedDevices()
    }

    private fun registerBroadcastReceiver(context: Context): BroadcastReceiver {
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Logger.d(BtBondedDeviceManager::class.qualifiedName) { "onReceive($intent)" }

                when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // A missing EXTRA_STATE defaults to STATE_ON, which rescans bonded
                        // devices; STATE_TURNING_ON is ignored.
                        when (intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.STATE_ON
                        )) {
                            BluetoothAdapter.STATE_ON -> {
                                onBluetoothAdapterStateChanged(true)
                            }
                            // Devices are dropped as soon as the adapter starts turning off, not
                            // only once it is fully off.
                            BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                                onBluetoothAdapterStateChanged(false)
                            }
                        }
                    }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val bluetoothDevice = intent.getParcelableExtraCompat<BluetoothDevice>(
                            BluetoothDevice.EXTRA_DEVICE
                        )!!
                        if (bluetoothDevice.isRalvitorBluetoothClassic()) {
                            // A missing bond state counts as BOND_NONE and removes the device;
                            // BOND_BONDING is ignored.
                            when (intent.getIntExtra(
                                BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.BOND_NONE
                            )) {
                                BluetoothDevice.BOND_BONDED -> {
                                    onBluetoothDeviceBonded(bluetoothDevice)
                                }
                                BluetoothDevice.BOND_NONE -> {
                                    onBluetoothDeviceUnbonded(bluetoothDevice)
                                }
                            }
                        }
                    }
                    BluetoothDevice.ACTION_ACL_DISCONNECTED,
                    BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> {
                        val bluetoothDevice = intent.getParcelableExtraCompat<BluetoothDevice>(
                            BluetoothDevice.EXTRA_DEVICE
                        )!!
                        if (bluetoothDevice.isRalvitorBluetoothClassic()) {
                            // The device stays in the map and only its link is broken so that it
                            // starts reestablishing; the work runs on IO rather than in the
                            // receiver callback.
                            mainScope.launch(Dispatchers.IO) {
                                bondedDevices[bluetoothDevice.address]?.breakConnectionAndBeginReestablishing()
                            }
                        }
                    }
                }
            }
        }

        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
        ContextCompat.registerReceiver(
            context,
            broadcastReceiver,
            INTENT_FILTER,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        return broadcastReceiver
    }

    private fun unregisterBroadcastReceiver(context: Context) {
        broadcastReceiver?.let {
            context.unregisterReceiver(it)
        }
    }

    @SuppressLint("MissingPermission")
    private fun onBluetoothAdapterStateChanged(isEnabled: Boolean) {
        if (isEnabled) {
            // Each qualifying bonded device gets a fresh entry, and the entry already present for
            // an address is closed and replaced.
            bluetoothAdapter.bondedDevices.filter {
                it.isRalvitorBluetoothClassic()
            }.forEach {
                onBluetoothDeviceBonded(it)
            }
        } else {
            clearBondedDevices()
        }
    }

    private fun clearBondedDevices() {
        // Iterates over a snapshot, because each unbond removes its entry.
        for (bondedDevice in bondedDevices.values.toList()) {
            onBluetoothDeviceUnbonded(bondedDevice.bluetoothDevice)
        }
    }

    private fun onBluetoothDeviceBonded(device: BluetoothDevice) {
        // The device is stored and subscribed before initialize, so any event that initialize
        // raises already reaches this manager. An earlier device for the address is closed.
        onBluetoothDeviceUnbonded(device)
        val bondedDevice = BtBondedDeviceImpl(device)
        bondedDevices[device.address] = bondedDevice
        bondedDevice.addListener(this)
        bondedDevice.initialize()
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun onBluetoothDeviceUnbonded(device: BluetoothDevice) {
        // The entry is removed at once, so a device stored for the address later stays. ATOMIC
        // starts the coroutine even if mainScope is cancelled first, as finalize does right after
        // close; NonCancellable then lets the close finish.
        val bondedDevice = bondedDevices.remove(device.address)
        mainScope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
            withContext(NonCancellable) {
                bondedDevice?.close()
            }
        }
    }
}

private const val RALVITOR_BT_NAME_PREFIX = "Ralvitor ECP BT"

val Context.bluetoothManager: BluetoothManager?
    get() {
        // From Android 12 (S) the legacy BLUETOOTH permission no longer applies, so only older
        // releases are checked and refused without it.
        if (!isAndroidAtLeast(Build.VERSION_CODES.S) && !hasPermission(Manifest.permission.BLUETOOTH)) {
            Logger.w(BtBondedDeviceManager::class.qualifiedName) {
                "Ralvitor will not be reachable via bluetooth: ${Manifest.permission.BLUETOOTH} is not granted"
            }
            return null
        }
        // A missing service gives null, like a missing permission, so callers handle one "no
        // Bluetooth" case.
        return (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager).also {
            if (it == null) {
                Logger.w(BtBondedDeviceManager::class.qualifiedName) {
                    "Ralvitor will not be reachable via Bluetooth: BluetoothManager not found"
                }
            }
        }
    }

/**
 * Matches only classic (not LE or dual-mode) devices whose name contains the prefix anywhere.
 */
@SuppressLint("MissingPermission")
internal fun BluetoothDevice.isRalvitorBluetoothClassic() =
    type == BluetoothDevice.DEVICE_TYPE_CLASSIC && name.contains(RALVITOR_BT_NAME_PREFIX)

/**
 * Covers adapter on/off, bonding changes and link loss or pending link loss.
 */
internal val INTENT_FILTER = IntentFilter().apply {
    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
    addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
    addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
}
