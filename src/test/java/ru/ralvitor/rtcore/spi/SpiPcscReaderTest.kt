package ru.ralvitor.rtcore.spi

import android.app.Application
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ralvitor.rtcore.exception.pcsc.SharingViolationException
import ru.ralvitor.rtcore.handle.Handle
import ru.ralvitor.rtcore.handle.Handle.Disposition.Type.LEAVE_CARD
import ru.ralvitor.rtcore.reader.card.Apdu
import ru.ralvitor.rtcore.reader.state.ReaderState
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.shared.utility.asArray
import ru.ralvitor.stubs.TokenCard

@RunWith(RobolectricTestRunner::class)
class SpiPcscReaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = RtCore.getInstance().close(app)

    @Test
    fun spiTokenIsListedServedAndGoneAfterFinalize() {
        val name = registerSpiToken(app)
        assertEquals("Aktiv Ralvitor ECP SPI 1", name)
        val manager = RtCore.getInstance().allPcscReaderManager
        val device = (manager.getReader(name) as SpiPcscReader).spiDevice

        val handle = manager.open(name, Handle.ShareMode.SHARED, 3)
        assertEquals(2, handle.protocol)
        assertEquals(5, handle.status)
        assertArrayEquals(TokenCard.ATR, handle.atr.rawAtr.asArray())
        handle.beginTransaction()
        // The second APDU is longer than the IFSC of 32, so it and its answer go in chained blocks.
        for (data in listOf(byteArrayOf(1, 2, 3), ByteArray(60) { it.toByte() })) {
            val answer = handle.transmit(Apdu.t0t1(0, 0xD6, 0, 0, data), Handle.ScardIoRequest(2)).buffer
            assertArrayEquals(data + byteArrayOf(0x90.toByte(), 0), answer.asArray())
        }
        handle.endTransaction(LEAVE_CARD)
        assertThrows(SharingViolationException::class.java) { manager.open(name, Handle.ShareMode.EXCLUSIVE, 3) }
        handle.reconnect(LEAVE_CARD, Handle.ShareMode.SHARED, 3)
        handle.close(LEAVE_CARD)

        val states = mutableMapOf<String, ReaderState>()
        val state = manager.getReader(name).state
        val waiter = startWaiter { manager.getStatusChange(mapOf(name to state), states, 5_000, 1) }
        RtCore.getInstance().finalize(app)
        awaitMain { manager.getReadersNames().isEmpty().takeIf { it } }
        waiter.join(5_000)
        assertEquals(true, device.isClosed)
        // The waiter hears the reader go: its card is closed (9), flagged as changed (2).
        assertEquals(9 or 2, states.getValue(name).state)
    }
}
