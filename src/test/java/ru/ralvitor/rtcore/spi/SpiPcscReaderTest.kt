/*
 * Runs an SPI token end to end through RtCore and the PC/SC socket. The test covers connect,
 * status, attribute read, a transaction with short and chained APDUs, a refused exclusive connect,
 * reconnect and disconnect. It then checks that a pending GetStatusChange is answered when
 * finalize removes the reader, and that the device is closed and the add and remove events were
 * heard.
 */
package ru.ralvitor.rtcore.spi

import android.app.Application
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ralvitor.proto.PcscCall
import ru.ralvitor.proto.PcscCall.Call.CallType
import ru.ralvitor.proto.PcscResult
import ru.ralvitor.rtcore.network.PcscTestClient
import ru.ralvitor.rtcore.pcsc.PcscErrorCodes
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.stubs.TokenCard
import ru.ralvitor.rttransport.awaitMain
import ru.ralvitor.rttransport.recordReaderEvents

@RunWith(RobolectricTestRunner::class)
class SpiPcscReaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = RtCore.getInstance().close(app)

    @Test
    fun spiTokenIsServedOverTheSocketAndGoneAfterFinalize() {
        // Recording starts before the token is registered, so both its add and its remove are
        // caught.
        val heard = RtCore.getInstance().recordReaderEvents()
        val name = registerSpiToken(app)
        // The device is kept so the test can check after finalize that it was closed.
        val device = (RtCore.getInstance().allPcscReaderManager.getReader(name) as SpiPcscReader).spiDevice
        // The client is opened without use and closed at the end, so the session stays open across
        // finalize.
        val client = PcscTestClient(RtCore.getInstance().maintenance.makeNewConnectedSocketFd()!!)

        assertEquals(listOf("Aktiv Ralvitor ECP SPI 1"), client.listReaders().readersNamesList)
        val connected = client.connect(name)
        assertEquals(0, connected.result)
        assertEquals(2, connected.activeProtocol)
        val card = connected.card
        val status = client.status(card)
        assertEquals(listOf(name) to 2, status.readerNameList to status.protocol)
        assertArrayEquals(TokenCard.ATR, status.atr.toByteArray())
        val attribute = PcscResult.GetAttribResult.parseFrom(client.call(CallType.GetAttrib,
            PcscCall.GetAttribCall.newBuilder().setCard(card).setAttributeId(0x90303).build()))
        assertArrayEquals(TokenCard.ATR, attribute.attribute.toByteArray())

        assertEquals(0, PcscResult.BeginTransactionResult.parseFrom(client.call(CallType.BeginTransaction,
            PcscCall.BeginTransactionCall.newBuilder().setCard(card).build())).result)
        // The second APDU is longer than the IFSC of 32, so it and its answer go in chained blocks.
        for (data in listOf(byteArrayOf(1, 2, 3), ByteArray(60) { it.toByte() })) {
            // CLA 0, INS 0xD6, then the data length as Lc; the 60-byte data makes a 65-byte APDU.
            val apdu = byteArrayOf(0, 0xD6.toByte(), 0, 0, data.size.toByte()) + data
            assertArrayEquals(data + byteArrayOf(0x90.toByte(), 0), client.transmit(card, apdu).recvBuffer.toByteArray())
        }
        assertEquals(0, PcscResult.EndTransactionResult.parseFrom(client.call(CallType.EndTransaction,
            PcscCall.EndTransactionCall.newBuilder().setCard(card).setDisposition(0).build())).result)
        // With the first handle still connected, a connect with share mode 1 is expected to fail
        // with a sharing violation.
        assertEquals(PcscErrorCodes.SCARD_E_SHARING_VIOLATION.value, client.connect(name, shareMode = 1).result)
        assertEquals(0, PcscResult.ReconnectResult.parseFrom(client.call(CallType.Reconnect, PcscCall.ReconnectCall
            .newBuilder().setCard(card).setShareMode(2).setPreferredProtocols(3).setInitialization(0).build())).result)
        assertEquals(0, client.disconnect(card).result)

        // A wait on the reader's current state returns when finalize takes the reader away.
        client.getStatusChange(0, mapOf(name to 0))
        val current = PcscResult.GetStatusChangeResult.parseFrom(client.receive().second).getReaderStates(0)
        // Waits up to 5 s for that state to change; only the id is returned, and the answer is
        // read after finalize.
        val waiting = client.getStatusChange(5_000, mapOf(name to current))
        // Gives the server time to start waiting before the reader is taken away.
        Thread.sleep(200)
        RtCore.getInstance().finalize(app)
        awaitMain { RtCore.getInstance().allPcscReaderManager.getReadersNames().isEmpty() }
        val (id, body) = client.receive()
        // The result must carry the pending call's id, so it answers the wait and not a later
        // call.
        assertEquals(waiting, id)
        // The reader's gone state, 9 or 2 = 11.
        assertEquals(9 or 2, PcscResult.GetStatusChangeResult.parseFrom(body).getReaderStates(0))
        assertEquals(true, device.isClosed)
        assertEquals(emptyList<String>(), client.listReaders().readersNamesList)
        awaitMain { heard.size == 2 }
        assertEquals(listOf("+$name", "-$name"), heard)
        client.close()
    }
}
