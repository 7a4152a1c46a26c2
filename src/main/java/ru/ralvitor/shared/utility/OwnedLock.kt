/*
 * Provides a reentrant ownership lock whose holders form a stack of OwnerData in a shared
 * LockState. Construction blocks until the stack is empty or its top was pushed by the current
 * thread, then pushes the new owner. close pops the top and wakes the waiters. Entries must be
 * closed in the reverse order of acquisition.
 */
package ru.ralvitor.shared.utility

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

internal class OwnedLock(
    newOwner: Owner,
    private val lockState: LockState
) : Closeable {

    interface Owner {
        val timeoutMillis: Long
    }

    class LockState {
        internal val lock = ReentrantLock()
        internal val ownerChangedCondition: Condition = lock.newCondition()
        internal val owners: MutableList<OwnerData> = mutableListOf()
    }

    init {
        CloseableLock.lock(lockState.lock).use {
            val newOwnerData = OwnerData(newOwner)
            while (true) {
                val currentOwnerData = lockState.owners.lastOrNull() ?: OwnerData(NoneOwner)
                if (currentOwnerData.owner == NoneOwner || currentOwnerData.thread == Thread.currentThread()) {
                    lockState.owners.add(newOwnerData)
                    lockState.ownerChangedCondition.signalAll()

                    return@use
                }

                // The wait uses the current top owner's timeout. After any signal the loop
                // re-reads the top and starts a fresh full wait.
                val signalled = lockState.ownerChangedCondition.await(
                    currentOwnerData.owner.timeoutMillis,
                    TimeUnit.MILLISECONDS
                )
                if (!signalled) {
                    throw TimeoutException("${newOwnerData} waiting exceeded timeout ${currentOwnerData.owner.timeoutMillis} millis for current ${currentOwnerData}")
                }
            }
        }
    }

    override fun close() {
        CloseableLock.lock(lockState.lock).use {
            // Removes whatever entry is on top, which is this instance's only under reverse-order
            // closing.
            lockState.owners.removeAt(lockState.owners.lastIndex)
            lockState.ownerChangedCondition.signalAll()
        }
    }

    private object NoneOwner : Owner {
        override val timeoutMillis = 0L
    }

    data class OwnerData(
        val owner: Owner
    ) {
        /**
         * Declared outside the constructor, so thread is excluded from equals, hashCode and
         * toString; it is captured when the entry is created inside the init block.
         */
        val thread: Thread = Thread.currentThread()
    }
}
