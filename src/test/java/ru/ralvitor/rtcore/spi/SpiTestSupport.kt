package ru.ralvitor.rtcore.spi

import android.app.Application
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import ru.ralvitor.rtcore.spi.device.SPI_SYSTEM_SERVICE
import ru.ralvitor.rttransport.InitParameters
import ru.ralvitor.rttransport.RtCore
import ru.ralvitor.rttransport.TokenInterface
import ru.ralvitor.spi.SpiManager
import ru.ralvitor.rttransport.awaitMain

/** Plays a device's platform with one SPI token: the "spi" service, and USE_SPI granted. */
fun registerSpiService(app: Application) {
    shadowOf(app).setSystemService(SPI_SYSTEM_SERVICE, SpiManager(listOf("spi0")))
    shadowOf(app).grantPermissions("android.permission.USE_SPI")
}

/** Registers the SPI token, initializes RtCore for SPI and returns the reader's name once listed. */
fun registerSpiToken(app: Application): String {
    registerSpiService(app)
    assertTrue(RtCore.getInstance().initialize(app, InitParameters(TokenInterface.SPI)))
    awaitMain { RtCore.getInstance().allPcscReaderManager.getReadersNames().size == 1 }
    return RtCore.getInstance().allPcscReaderManager.getReadersNames().single()
}

/** Starts [block] on a thread of its own and returns once that thread waits, or has ended. */
fun startWaiter(block: () -> Unit): Thread = thread { block() }.also {
    while (it.isAlive && it.state != Thread.State.TIMED_WAITING) Thread.sleep(1)
}
