package ru.ralvitor.rtcore.reader.state

import java.util.Observable

/** Notifies observers of the state of all readers */
class PnpNotifier : Observable() {

    @Synchronized
    override fun notifyObservers(arg: Any?) {
        // Each call marks the state changed before forwarding arg to observers.
        setChanged()
        super.notifyObservers(arg)
    }

    companion object {
        /**
         * Magic string for creating a notifier device that informs about the insertion / removal of
         * all readers.
         */
        const val READER_NAME = "\\\\?PnP?\\Notification"
    }
}
