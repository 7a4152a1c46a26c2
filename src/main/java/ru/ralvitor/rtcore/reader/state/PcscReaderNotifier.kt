/*
 * Relays reader state events from one PcscReader to java.util.Observer instances. It registers
 * itself as the reader's state listener when the first observer is added, and unregisters when
 * none remain.
 */
package ru.ralvitor.rtcore.reader.state

import androidx.annotation.AnyThread
import java.util.Observable
import java.util.Observer
import ru.ralvitor.rtcore.handle.Handle
import ru.ralvitor.rtcore.reader.PcscReader

/** Notifies observers of state changes of the reader */
class PcscReaderNotifier(private val reader: PcscReader) : Observable(), PcscReader.StateListener {

    @AnyThread
    override fun onReaderStateChanged(event: ReaderStateEvent) {
        notifyObservers(event)
    }

    @AnyThread
    override fun onReaderReset(reader: PcscReader, sourceHandle: Handle) {}

    @Synchronized
    override fun addObserver(observer: Observer?) {
        if (countObservers() == 0) {
            reader.addStateListener(this)
        }
        super.addObserver(observer)
    }

    @Synchronized
    override fun deleteObserver(observer: Observer?) {
        super.deleteObserver(observer)
        // The reader is detached only after the last observer has been removed.
        if (countObservers() == 0) {
            reader.removeStateListener(this)
        }
    }

    @Synchronized
    override fun notifyObservers(data: Any?) {
        // Observable.notifyObservers does nothing unless the changed flag is set, so it is set on
        // every call.
        setChanged()
        super.notifyObservers(data)
    }
}
