/*
 * Tests AllPcscReaderManagerImpl with an in-memory TokenReader whose transmitter answers through
 * TokenCard. A TokenReaderManager forwards its adds and removes to the aggregate, which registers
 * as its listener. The aggregate gives each reader its prefix plus the lowest free index, reports
 * reader states for getStatusChange, and wakes waiters on the PnP entry when readers come and go.
 */
package ru.ralvitor.rtcore.reader

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralvitor.rtcore.exception.pcsc.TimeoutException
import ru.ralvitor.rtcore.handle.Handle
import ru.ralvitor.rtcore.reader.card.Apdu
import ru.ralvitor.rtcore.reader.state.PnpNotifier
import ru.ralvitor.rtcore.reader.state.ReaderState
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent
import ru.ralvitor.rtcore.reader.state.ReaderStateMonitor
import ru.ralvitor.rtcore.spi.startWaiter
import ru.ralvitor.stubs.TokenCard

@RunWith(RobolectricTestRunner::class)
class AllPcscReaderManagerImplTest {
    private class TokenReader(card: Boolean = true) : AbstractPcscReader<PhysicalReader>() {
        init {
            // The transmitter passes each APDU's bytes to TokenCard.answer and wraps the reply, so
            // no hardware is involved; close has nothing to release.
            injectPhysicalReader {
                object : PhysicalReader.Transmitter {
                    override fun transmit(apdu: Apdu): ByteBuffer = ByteBuffer.wrap(TokenCard.answer(apdu.asBytes()))
                    override fun close() {}
                }
            }
            // With card = false the reader is listed but empty.
            if (card) insertCard()
        }

        override fun getReaderNamePrefix() = "Token"
    }

    private class TokenReaderManager : DefaultPcscReaderManager<TokenReader>() {
        /**
         * Handles are made by Handle.getInstance with a fixed 2 and whatever share mode and
         * protocols the caller passed.
         */
        override fun open(manager: AllPcscReaderManager, reader: PcscReader, shareMode: Handle.ShareMode, protocols: Int) =
            Handle.getInstance(manager, reader, 2, shareMode, protocols)

        /**
         * Exposes the base class's addReader and removeReaders so tests can add and remove readers
         * themselves.
         */
        fun add(reader: TokenReader) = addReader(reader)
        /**
         * Removes only readers equal to the given one.
         */
        fun remove(reader: TokenReader) = removeReaders { it == reader }
    }

    @Test
    fun readerAddedThroughAManagerIsNamedListedAndRemoved() {
        val all = AllPcscReaderManagerImpl()
        val manager = TokenReaderManager().apply { addListener(all) }
        val first = TokenReader()
        val second = TokenReader()

        manager.add(first)
        manager.add(second)
        assertEquals(setOf("Token 1", "Token 2"), all.getReadersNames().toSet())
        assertEquals("Token 1", all.getReaderName(first))

        manager.remove(first)
        // Removing the first reader does not rename the second.
        assertEquals(listOf("Token 2"), all.getReadersNames())
        // The freed index is taken again.
        manager.add(TokenReader())
        assertEquals(setOf("Token 1", "Token 2"), all.getReadersNames().toSet())
    }

    @Test
    fun readerWithoutACardIsNamedAndReportsItsState() {
        val all = AllPcscReaderManagerImpl()
        TokenReaderManager().apply { addListener(all) }.add(TokenReader(card = false))
        assertEquals(listOf("Token 1"), all.getReadersNames())
        // No card: state 9 and no ATR.
        val states = mutableMapOf<String, ReaderState>()
        // A timeout of 0 makes the call return at once with the states it filled in.
        all.getStatusChange(mapOf("Token 1" to 0), states, 0, 1)
        // 9 or 2 gives 11.
        assertEquals(9 or 2, states.getValue("Token 1").state)
        assertEquals(0, states.getValue("Token 1").atr.remaining())
    }

    @Test
    fun monitorReportsAChangeToOneWaitOnly() {
        val all = AllPcscReaderManagerImpl()
        val reader = TokenReader()
        TokenReaderManager().apply { addListener(all) }.add(reader)
        val pnp = PnpNotifier()
        // The monitor hears reader events from pnp only after subscribing.
        val monitor = ReaderStateMonitor(all, 1).apply { subscribe(pnp) }
        val states = mapOf("Token 1" to ReaderState("Token 1", ByteBuffer.allocate(0), 0))
        // startWaiter returns once the thread is in its timed wait, so the event below cannot
        // arrive before the wait has begun.
        val waiter = startWaiter { monitor.waitForEvent(states, 5_000) }
        pnp.notifyObservers(ReaderStateEvent(reader, 32))
        waiter.join(5_000)
        // The waiter wrote the new state, 32 or 2 = 34, into the ReaderState it was given.
        assertEquals(32 or 2, states.getValue("Token 1").state)
        // states now holds the reported state, so with nothing new the next wait runs out its 10
        // ms and throws.
        assertThrows(TimeoutException::class.java) { monitor.waitForEvent(states, 10) }
    }

    @Test
    fun pnpWaiterWakesOnReaderAddAndRemove() {
        val all = AllPcscReaderManagerImpl()
        val manager = TokenReaderManager().apply { addListener(all) }
        val reader = TokenReader()
        // The PnP entry takes the added reader's state (32) or the removed one's (9), flagged as changed (2).
        for ((change, state) in listOf({ manager.add(reader) } to 32, { manager.remove(reader) } to 9)) {
            val states = mutableMapOf<String, ReaderState>()
            // The waiter starts with a current state of 0 on the PnP entry and up to 5 s to wait.
            val waiter = startWaiter { all.getStatusChange(mapOf(PnpNotifier.READER_NAME to 0), states, 5_000, 1) }
            change()
            waiter.join(5_000)
            assertEquals(state or 2, states.getValue(PnpNotifier.READER_NAME).state)
        }
    }
}
