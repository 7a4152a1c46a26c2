package ru.ralvitor.rtcore.bluetooth.device

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.os.Build

import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.isAndroidAtLeast
import ru.ralvitor.shared.utility.hasPermission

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
