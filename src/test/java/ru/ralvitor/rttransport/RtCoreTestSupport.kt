package ru.ralvitor.rttransport

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where the library posts its work, until [condition] holds; fails after 5 s. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
    }
}

/** Adds an observer to RtCore and returns what it hears: "+name" for a reader added, "-name" for one removed. */
fun RtCore.recordReaderEvents(): List<String> = CopyOnWriteArrayList<String>().also { events ->
    addPcscReaderObserver(object : RtTransport.PcscReaderObserver {
        override fun onReaderAdded(reader: RtTransport.PcscReader) { events += "+" + reader.name }
        override fun onReaderRemoved(reader: RtTransport.PcscReader) { events += "-" + reader.name }
    })
}
