/*
 * Tests the library's PC/SC socket server through PcscTestClient. It checks how the protocol
 * version is negotiated, how the connect and last-disconnect events are raised, and that one
 * client's pending wait does not block other calls. It also checks which PC/SC error each
 * unserviceable call gets, that Cancel ends a wait, and that a closed RtCore gives way to a fresh
 * instance.
 */
package ru.ralvitor.rtcore.network

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ralvitor.proto.PcscCall.Call.CallType
import ru.ralvitor.proto.PcscCall.CancelCall
import ru.ralvitor.proto.PcscResult
import ru.ralvitor.rtcore.pcsc.PcscErrorCodes
import ru.ralvitor.rtcore.reader.state.PnpNotifier
import ru.ralvitor.rttransport.RtCore

@RunWith(RobolectricTestRunner::class)
class NetworkServerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Closing after each test makes the next getInstance build a new core, so no state leaks
     * between tests.
     */
    @After
    fun closeRtCore() = RtCore.getInstance().close(app)

    private fun connectClient(version: Int = 2) =
        PcscTestClient(RtCore.getInstance().maintenance.makeNewConnectedSocketFd()!!, version)

    @Test
    fun clientsListReadersOverBothVersionsAndTheServerTellsOfConnectAndLastDisconnect() {
        // Events are polled with a 5 s timeout, so a missing event fails the assertion instead of
        // hanging.
        val events = LinkedBlockingQueue<String>()
        RtCore.getInstance().maintenance.networkServer.addListener(object : NetworkServer.Listener {
            override fun onClientConnected() { events.add("connected") }
            override fun onLastClientDisconnected() { events.add("last disconnected") }
        })

        val first = connectClient(2)
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS))
        connectClient(1).use { second ->
            assertEquals(1, second.version)
            // While the first client's call waits, the second gets its own answer.
            first.getStatusChange(2_000, mapOf(PnpNotifier.READER_NAME to 0))
            for (client in listOf(second, first)) {
                val result = client.listReaders()
                assertEquals(0, result.result)
                assertEquals(emptyList<String>(), result.readersNamesList)
            }
        }
        first.close()
        // The second client's connect was queued while the first stayed open. Closing the second
        // alone raises no last-disconnect event; it comes only once the first closes too.
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS))
        assertEquals("last disconnected", events.poll(5, TimeUnit.SECONDS))
        // A version other than 1 or 2 is answered with 2.
        connectClient(7).use { assertEquals(2, it.version) }
    }

    @Test
    fun callsThatCannotBeServedReturnTheirPcscErrors() {
        connectClient().use { client ->
            assertEquals(PcscErrorCodes.SCARD_E_UNKNOWN_READER.value, client.connect("No such reader").result)
            // With share mode 0 the same unknown name gives SCARD_E_INVALID_VALUE, so the share
            // mode is checked before the reader is looked up.
            assertEquals(PcscErrorCodes.SCARD_E_INVALID_VALUE.value, client.connect("No such reader", shareMode = 0).result)
            // 12345 is a handle this connection was never given.
            assertEquals(PcscErrorCodes.SCARD_E_INVALID_HANDLE.value, client.status(12345).result)

            client.getStatusChange(100, mapOf(PnpNotifier.READER_NAME to 0))
            // send does not wait, so the timeout answer is read with receive after the 100 ms wait
            // ends.
            assertEquals(PcscErrorCodes.SCARD_E_TIMEOUT.value, PcscResult.GetStatusChangeResult.parseFrom(client.receive().second).result)

            // A Cancel on the same connection ends a wait that has no timeout.
            val waiting = client.getStatusChange(-1, mapOf(PnpNotifier.READER_NAME to 0))
            // The pause lets the server start the wait before Cancel arrives.
            Thread.sleep(200)
            val cancel = client.send(CallType.Cancel, CancelCall.getDefaultInstance())
            // The two answers can come in either order, so they are matched by the ids that send
            // returned.
            val results = mapOf(client.receive(), client.receive())
            assertEquals(0, PcscResult.CancelResult.parseFrom(results[cancel]).result)
            assertEquals(PcscErrorCodes.SCARD_E_CANCELLED.value, PcscResult.GetStatusChangeResult.parseFrom(results[waiting]).result)
        }
    }

    @Test
    fun closedRtCoreServesNoMoreAndTheNextInstanceServesAgain() {
        val closed = RtCore.getInstance()
        closed.close(app)
        // A closed core hands out no socket descriptor.
        assertNull(closed.maintenance.makeNewConnectedSocketFd())
        assertNotSame(closed, RtCore.getInstance())
        // The next getInstance gives a new core whose server answers again.
        connectClient().use { assertEquals(0, it.listReaders().result) }
    }
}
