/*
 * Tests RtCore's lifecycle, using SPI as the interface that yields a reader here. It covers
 * initialize and finalize, driving by the process lifecycle, reader observers, and replacing a
 * closed singleton. Each test registers the SPI service first. Afterwards it closes RtCore and
 * stops the process lifecycle if it was left started.
 */
package ru.ralvitor.rttransport

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.ralvitor.rtcore.spi.registerSpiService

/**
 * The reader name that the SPI service registered before each test is expected to produce.
 */
private const val SPI_READER = "Aktiv Ralvitor ECP SPI 1"

@RunWith(RobolectricTestRunner::class)
class RtCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read through a getter because close replaces the instance that getInstance returns.
     */
    private val rtCore get() = RtCore.getInstance()
    /**
     * Cast so that tests can push lifecycle events themselves.
     */
    private val processLifecycle get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Before
    fun registerSpi() = registerSpiService(app)

    @After
    fun closeRtCore() {
        rtCore.close(app)
        // Returns the process lifecycle to below STARTED if a test left it started.
        if (processLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }

    /**
     * Compares the full ordered name list. With no names it waits until no reader is left.
     */
    private fun awaitReaders(vararg expected: String) =
        awaitMain { rtCore.allPcscReaderManager.readersNames == expected.toList() }

    @Test
    fun initializeBuildsTheChosenInterfacesManagersAndFinalizeTearsThemDown() {
        // Only the SPI manager is built, and every other one stays null.
        assertTrue(rtCore.initialize(app, InitParameters(TokenInterface.SPI)))
        assertNotNull(rtCore.spiDeviceManager)
        assertNull(rtCore.usbDeviceManager)
        assertNull(rtCore.btBondedDeviceManager)
        assertNull(rtCore.nfcReaderManager)
        // A second initialize is refused while already initialized, even with other parameters.
        assertFalse(rtCore.initialize(app, InitParameters()))
        awaitReaders(SPI_READER)

        // Finalize clears the manager, and its reader is then removed.
        assertTrue(rtCore.finalize(app))
        assertNull(rtCore.spiDeviceManager)
        awaitReaders()

        // Every interface whose service the host offers.
        assertTrue(rtCore.initialize(app, InitParameters()))
        assertNotNull(rtCore.usbDeviceManager)
        assertNotNull(rtCore.btBondedDeviceManager)
        assertNotNull(rtCore.spiDeviceManager)
        // Only the SPI reader shows up, even though the USB and Bluetooth managers now exist.
        awaitReaders(SPI_READER)
    }

    @Test
    fun attachedProcessLifecycleDrivesInitializeAndFinalize() {
        // Attaching works once. While attached, manual initialize and finalize both return false.
        assertTrue(rtCore.attachToLifecycle(app, false, InitParameters(TokenInterface.SPI)))
        assertFalse(rtCore.attachToLifecycle(app, false, InitParameters(TokenInterface.SPI)))
        assertFalse(rtCore.initialize(app, InitParameters(TokenInterface.SPI)))
        assertFalse(rtCore.finalize(app))

        // ON_START initializes and ON_STOP finalizes, and this repeats.
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        awaitReaders(SPI_READER)
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        awaitReaders()
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        awaitReaders(SPI_READER)

        // Detaching while started tears the readers down. Afterwards, lifecycle events no longer
        // initialize anything.
        assertTrue(rtCore.detachFromLifecycle(app))
        awaitReaders()
        assertFalse(rtCore.detachFromLifecycle(app))
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        processLifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertNull(rtCore.spiDeviceManager)
    }

    @Test
    fun observersHearReadersByNameUntilRemoved() {
        val events = mutableListOf<String>()
        val observer = object : RtTransport.PcscReaderObserver {
            override fun onReaderAdded(reader: RtTransport.PcscReader) { events += "added ${reader.name}" }
            override fun onReaderRemoved(reader: RtTransport.PcscReader) { events += "removed ${reader.name}" }
        }
        // A second add of the same observer is refused, so each event is recorded once.
        assertTrue(rtCore.addPcscReaderObserver(observer))
        assertFalse(rtCore.addPcscReaderObserver(observer))

        rtCore.initialize(app, InitParameters(TokenInterface.SPI))
        awaitReaders(SPI_READER)
        rtCore.finalize(app)
        awaitReaders()
        // Exactly one add and then one remove, in that order.
        assertEquals(listOf("added $SPI_READER", "removed $SPI_READER"), events)

        // Once removed, the observer misses the new reader, so the count stays at 2.
        rtCore.removePcscReaderObserver(observer)
        rtCore.initialize(app, InitParameters(TokenInterface.SPI))
        awaitReaders(SPI_READER)
        assertEquals(2, events.size)
    }

    @Test
    fun closedInstanceIsReplacedByOneThatInitializesAgain() {
        val closed = rtCore
        closed.initialize(app, InitParameters(TokenInterface.SPI))
        closed.close(app)
        // After close, getInstance hands out a fresh instance, which initializes again.
        assertNotSame(closed, rtCore)
        assertTrue(rtCore.initialize(app, InitParameters(TokenInterface.SPI)))
        awaitReaders(SPI_READER)
    }
}
