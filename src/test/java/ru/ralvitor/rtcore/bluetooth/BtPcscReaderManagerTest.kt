/*
 * Runs RtCore over a Robolectric Bluetooth token and checks the whole reader life cycle. A bonded
 * token becomes a reader only once BLUETOOTH_CONNECT is granted, carries APDUs through a PC/SC
 * client, and goes on finalize or when its link drops. A device without the token name never
 * becomes a reader.
 */
package ru.ralvitor.rtcore.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.ralvitor.rtcore.network.PcscTestClient
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.stubs.TokenCard
import ru.ralvitor.rttransport.recordReaderEvents

@RunWith(RobolectricTestRunner::class)
class BtPcscReaderManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core get() = RtCore.getInstance()
    private val names get() = core.allPcscReaderManager.getReadersNames()
    /**
     * Remembers the started token link so tearDown can close its token after RtCore.
     */
    private var started: BtTokenLink? = null

    @After
    fun tearDown() {
        core.close(app)
        started?.token?.close()
    }

    @Test
    fun bondedTokenIsAReaderOnceConnectIsGrantedUntilFinalize() {
        val events = core.recordReaderEvents()
        // Without the permission no reader may appear, so the shorter 1000 ms wait is spent and
        // the name list stays empty.
        val link = startBtToken(app, grant = false, waitMs = 1000).also { started = it }
        assertEquals(emptyList<String>(), names)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Granting later is enough: the running core picks the device up and reports one added
        // reader, numbered 1.
        assertTrue(awaitBt { events == listOf("+Aktiv Ralvitor ECP BT 1") })
        assertEquals(listOf("Aktiv Ralvitor ECP BT 1"), names)

        PcscTestClient(core.maintenance.makeNewConnectedSocketFd()!!).use { client ->
            val card = client.connect("Aktiv Ralvitor ECP BT 1").card
            val status = client.status(card)
            assertEquals(5, status.state)
            assertArrayEquals(TokenCard.ATR, status.atr.toByteArray())
            // The second payload holds ':', '\n' and '$', bytes that the Bluetooth framing
            // escapes. The echoed data followed by 90 00 shows they cross the link intact both
            // ways.
            for (data in listOf(byteArrayOf(1, 2, 3), byteArrayOf(':'.code.toByte(), '\n'.code.toByte(), '$'.code.toByte()))) {
                val apdu = byteArrayOf(0x00, 0xDA.toByte(), 0x00, 0x00, data.size.toByte()) + data
                assertArrayEquals(data + byteArrayOf(0x90.toByte(), 0x00), client.transmit(card, apdu).recvBuffer.toByteArray())
            }
            assertEquals(0, client.disconnect(card, disposition = 1).result)
        }

        core.finalize(app)
        // Finalize closes the socket, empties the list and reports exactly one removal after the
        // one addition.
        assertTrue(awaitBt { !link.socket.isConnected && names.isEmpty() && events.size == 2 })
        assertEquals("-Aktiv Ralvitor ECP BT 1", events[1])
    }

    @Test
    fun readerNeedsATokenNameAndGoesWhenTheLinkDrops() {
        // A bonded classic device named "Headset" gives no reader. Its core is finalized before
        // the next start reuses the same address.
        startBtToken(app, name = "Headset", waitMs = 1000).token.close()
        assertEquals(emptyList<String>(), names)
        core.finalize(app)

        val link = startBtToken(app).also { started = it }
        assertEquals(listOf("Aktiv Ralvitor ECP BT 1"), names)
        // The link drops: the reader goes, and the shared socket cannot be reopened.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, link.device))
        // After the ACL_DISCONNECTED broadcast for the device, the reader is removed and the
        // socket is left closed.
        assertTrue(awaitBt { names.isEmpty() })
        assertFalse(link.socket.isConnected)
    }
}
