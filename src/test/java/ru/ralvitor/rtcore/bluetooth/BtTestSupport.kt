package ru.ralvitor.rtcore.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.os.Looper
import java.time.Duration
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import ru.ralvitor.rttransport.InitParameters
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.rttransport.TokenInterface
import ru.ralvitor.stubs.BtToken

class BtTokenLink(val device: BluetoothDevice, val socket: BluetoothSocket, val token: BtToken)

/**
 * Bonds a classic device called [name] whose RFCOMM socket a [BtToken] answers, grants
 * BLUETOOTH_CONNECT if [grant], initializes RtCore for Bluetooth and waits up to [waitMs] for a
 * reader. Robolectric hands every device one shared socket, which a closed link cannot reopen.
 */
fun startBtToken(app: Application, name: String = "Ralvitor ECP BT 0001", grant: Boolean = true, waitMs: Long = 5000): BtTokenLink {
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val device = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(device).apply {
        setName(name)
        setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        setBondState(BluetoothDevice.BOND_BONDED)
    }
    shadowOf(adapter).apply {
        setEnabled(true)
        setBondedDevices(setOf(device))
    }
    val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
    val token = BtToken(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
    if (grant) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    RtCore.getInstance().initialize(app, InitParameters(TokenInterface.BLUETOOTH))
    awaitBt(waitMs) { RtCore.getInstance().allPcscReaderManager.getReadersNames().isNotEmpty() }
    return BtTokenLink(device, socket, token)
}

/** Runs the main looper, its clock 100 ms a step, until [done] holds or [waitMs] of real time pass. */
fun awaitBt(waitMs: Long = 5000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + waitMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
    return done()
}
