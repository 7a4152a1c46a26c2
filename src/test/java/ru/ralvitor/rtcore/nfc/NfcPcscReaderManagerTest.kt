/*
 * Robolectric tests of NFC tokens as PC/SC readers under RtCore. They cover manual foreground
 * dispatch, automatic dispatch driven by the process and activity lifecycle, the need for an NFC
 * initialization, and reader removal on a lost tag, a hung lock or the adapter turning off. setUp
 * installs a present, enabled adapter before every test, and tearDown closes the core, so each
 * test starts from a fresh core. Reader names end in an index, with the first tag's reader named
 * NAME.
 */
package ru.ralvitor.rtcore.nfc

import android.app.Activity
import android.app.Application
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ralvitor.rtcore.exception.pcsc.PcscException
import ru.ralvitor.rtcore.handle.Handle
import ru.ralvitor.rtcore.network.PcscTestClient
import ru.ralvitor.rtcore.nfc.NfcTestSupport.tagIntent
import ru.ralvitor.rtcore.reader.card.Apdu
import ru.ralvitor.rttransport.InitParameters
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.rttransport.TokenInterface
import ru.ralvitor.shared.utility.HangWatchdog
import ru.ralvitor.shared.utility.OwnedLock
import ru.ralvitor.stubs.NfcToken
import ru.ralvitor.stubs.ShadowTokenIsoDep
import ru.ralvitor.stubs.TokenCard
import ru.ralvitor.rttransport.awaitMain
import ru.ralvitor.rttransport.recordReaderEvents

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTokenIsoDep::class])
class NfcPcscReaderManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Re-read on each access, so the test always uses the current singleton, including after
     * tearDown closes it.
     */
    private val core get() = RtCore.getInstance()
    /**
     * A getter rather than a stored value, so each assertion sees the current reader list.
     */
    private val readers get() = core.allPcscReaderManager.getReadersNames()

    @Before
    fun setUp() = NfcTestSupport.installAdapter(app)

    @After
    fun tearDown() = core.close(app)

    private fun initialize() = assertTrue(core.initialize(app, InitParameters(TokenInterface.NFC)))

    private fun echo(handle: Handle, data: ByteArray): ByteArray {
        // Sends CLA 0x80, INS 0x10 with the data under protocol 2. The duplicate reads the answer
        // without moving the returned buffer's position, and remaining() sizes the copy to exactly
        // the answer bytes.
        val answer = handle.transmit(Apdu.t0t1(0x80, 0x10, 0, 0, data), Handle.ScardIoRequest(2)).buffer
        return ByteArray(answer.remaining()).also { answer.duplicate().get(it) }
    }

    @Test
    fun manualModeMakesAHeldTokenAReader() {
        // Foreground dispatch needs a set-up activity to attach to.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val token = NfcToken(byteArrayOf(1, 2, 3, 4))
        // Recording starts before initialize so the add event is not missed.
        val events = core.recordReaderEvents()
        initialize()
        assertTrue(core.enableNfcForegroundDispatch(activity))
        // A second enable on the same activity returns false while dispatch is already on.
        assertFalse(core.enableNfcForegroundDispatch(activity))
        assertTrue(core.handleNfcIntent(tagIntent(token)))
        // Reader events are posted to the main looper, so they reach the recorder only after it
        // runs.
        NfcTestSupport.idle()
        assertEquals(listOf(NAME), readers)
        assertEquals(listOf("+$NAME"), events)

        // use ends the session with close, so a Close message and descriptor close follow the
        // disconnect.
        PcscTestClient(core.maintenance.makeNewConnectedSocketFd()!!).use { client ->
            assertEquals(listOf(NAME), client.listReaders().readersNamesList)
            val card = client.connect(NAME).card
            val status = client.status(card)
            // Expects state 5 for the connected card, as the socket reports it.
            assertEquals(5, status.state)
            assertArrayEquals(TokenCard.ATR, status.atr.toByteArray())
            for (data in listOf(byteArrayOf(1, 2), byteArrayOf(3, 4, 5))) {
                // For data {1, 2} this builds 80 10 00 00 02 01 02, and the token's answer must be
                // 01 02 90 00.
                val apdu = byteArrayOf(0x80.toByte(), 0x10, 0, 0, data.size.toByte()) + data
                assertArrayEquals(data + byteArrayOf(0x90.toByte(), 0), client.transmit(card, apdu).recvBuffer.toByteArray())
            }
            assertEquals(0, client.disconnect(card).result)
        }

        // Out of range, the presence probe fails and the reader goes.
        token.inRange = false
        // Removal happens asynchronously after the probe fails, so the test polls the main thread
        // until both the list and the events reflect it.
        awaitMain { readers.isEmpty() && events.size == 2 }
        assertEquals(listOf("+$NAME", "-$NAME"), events)

        val otherUri = "vnd.android.nfc://ext/example.org:other"
        // An NDEF intent for another URI is still accepted by handleNfcIntent but adds no reader.
        assertTrue(core.handleNfcIntent(tagIntent(NfcToken(byteArrayOf(5)), NfcAdapter.ACTION_NDEF_DISCOVERED, otherUri)))
        assertEquals(emptyList<String>(), readers)
        // Returns true here because dispatch was enabled earlier in this test.
        assertTrue(core.disableNfcForegroundDispatch(activity))
    }

    @Test
    fun automaticModeFollowsTheActivityLifecycle() {
        // The cast lets the test send process lifecycle events itself; ON_START is what brings
        // automatic mode into play.
        val processLifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        assertTrue(core.attachToLifecycle(app, true, InitParameters(TokenInterface.NFC)))
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        val adapter = shadowOf(NfcTestSupport.adapter(app))

        val intent = tagIntent(NfcToken(byteArrayOf(6)))
        // setup runs the activity up to resumed with the tag intent. The test never calls
        // handleNfcIntent, so the reader listed below came from automatic mode alone.
        val controller = Robolectric.buildActivity(Activity::class.java, intent).setup()
        val activity = controller.get()
        assertEquals(activity, adapter.enabledActivity)
        PcscTestClient(core.maintenance.makeNewConnectedSocketFd()!!).use {
            assertEquals(listOf(NAME), it.listReaders().readersNamesList)
        }
        // While attached to the lifecycle, the manual enable, disable and intent calls all return
        // false.
        assertFalse(core.enableNfcForegroundDispatch(activity))
        assertFalse(core.disableNfcForegroundDispatch(activity))
        assertFalse(core.handleNfcIntent(intent))
        // Pausing the activity makes automatic mode turn dispatch off on that activity.
        controller.pause()
        assertEquals(activity, adapter.disabledActivity)

        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertTrue(core.detachFromLifecycle(app))
    }

    @Test
    fun nfcCallsNeedACoreInitializedWithNfc() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = tagIntent(NfcToken(byteArrayOf(7)))
        assertFalse(core.enableNfcForegroundDispatch(activity))
        assertFalse(core.handleNfcIntent(intent))
        // An SPI-only initialization still leaves every NFC call returning false.
        assertTrue(core.initialize(app, InitParameters(TokenInterface.SPI)))
        assertFalse(core.enableNfcForegroundDispatch(activity))
        assertFalse(core.handleNfcIntent(intent))
    }

    @Test
    fun aLostTagOrAHungLockDisconnectsTheReader() {
        initialize()
        val token = NfcToken(byteArrayOf(8))
        core.handleNfcIntent(tagIntent(token))
        // Opens a handle directly through the manager, so the transmit below goes straight to the
        // reader.
        val handle = core.allPcscReaderManager.open(NAME, Handle.ShareMode.SHARED, 3)
        token.inRange = false
        assertThrows(PcscException::class.java) { echo(handle, byteArrayOf(1)) }
        // Checked without waiting: the failed transmit has already removed the reader by the time
        // the exception reaches the test.
        assertEquals(emptyList<String>(), readers)

        // A lock still held by another owner past its timeout counts as a lost tag too.
        val lockState = OwnedLock.LockState()
        // The reader is built by hand around the shared lockState, with an already cancelled
        // scope, so only the lock path is tested.
        val reader = NfcPcscReader(lockState, IsoDep.get(NfcToken(byteArrayOf(9)).tag), MainScope().apply { cancel() })
        val disconnected = CountDownLatch(1)
        reader.addListener(object : NfcPcscReader.Listener {
            override fun onReaderDisconnected(reader: NfcPcscReader) = disconnected.countDown()
        })
        val held = CountDownLatch(1)
        val holder = thread {
            // The holder keeps the lock, past its 100 ms timeout, until the reader reports its
            // disconnect or 5 s pass. This makes the test's connect run into a hung lock.
            OwnedLock(object : OwnedLock.Owner { override val timeoutMillis = 100L }, lockState).use {
                held.countDown()
                disconnected.await(5, TimeUnit.SECONDS)
            }
        }
        // connect must not start until the other thread really owns the lock.
        held.await()
        assertThrows(PcscException::class.java) { reader.card.connect(Handle.ShareMode.SHARED) }
        // The listener has already run when connect throws, so no wait is needed.
        assertEquals(0, disconnected.count)
        // The holder leaves at once because the latch has reached zero, so join does not hang.
        holder.join()

        // A watchdog that has fired lets its thread end.
        val watchdog = CompletableFuture<Thread>()
        // A timeout of 0 makes the watchdog fire at once; the callback records the thread it runs
        // on so the test can check that thread ends.
        HangWatchdog(MainScope(), 0) { watchdog.complete(Thread.currentThread()) }
        watchdog.get(5, TimeUnit.SECONDS).join(5_000)
        assertFalse(watchdog.get().isAlive)
    }

    @Test
    fun aTagIsOneReaderUntilTheAdapterTurnsOff() {
        initialize()
        val token = NfcToken(byteArrayOf(10))
        core.handleNfcIntent(tagIntent(token))
        // The same tag delivered twice keeps one reader.
        core.handleNfcIntent(tagIntent(token))
        assertEquals(listOf(NAME), readers)
        core.handleNfcIntent(tagIntent(NfcToken(byteArrayOf(11))))
        // A different tag gets the next free index, 2.
        assertEquals(setOf(NAME, "Aktiv Ralvitor ECP NFC 2"), readers.toSet())

        NfcTestSupport.setAdapterOn(app, false)
        // setAdapterOn delivers the broadcast and runs the main looper, so the readers are gone
        // without polling.
        assertEquals(emptyList<String>(), readers)
    }

    private companion object {
        const val NAME = "Aktiv Ralvitor ECP NFC 1"
    }
}
