/*
 * Presents ISO-DEP NFC tags as PC/SC readers. handleNfcIntent filters discovery intents, wraps
 * each tag's IsoDep in an NfcPcscReader and stores it under a key made from the tag id, telling
 * listeners only when that key is new. Tags leave the map when their reader reports a disconnect,
 * when the adapter leaves STATE_ON, or on close. The map is guarded by its own monitor, and
 * listener notifications are sent outside that lock.
 */
package ru.ralvitor.rtcore.nfc

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Base64

import androidx.annotation.AnyThread
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope

import ru.ralvitor.rtcore.handle.Handle
import ru.ralvitor.rtcore.reader.AbstractPcscReaderManager
import ru.ralvitor.rtcore.reader.AllPcscReaderManager
import ru.ralvitor.rtcore.reader.PcscReader
import ru.ralvitor.rtcore.utils.ContextCloseable
import ru.ralvitor.shared.utility.OwnedLock
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.getParcelableExtraCompat
import ru.ralvitor.shared.utility.hasPermission

class NfcPcscReaderManager(
    context: Context,
    nfcAdapter: NfcAdapter,
    listener: AllPcscReaderManager
) :
    AbstractPcscReaderManager(), NfcPcscReader.Listener, ContextCloseable {

    /**
     * Passes the fixed value 2 to Handle.getInstance, along with the caller's share mode and
     * protocols.
     */
    @AnyThread
    override fun open(
        allPcscReaderManager: AllPcscReaderManager,
        reader: PcscReader,
        shareMode: Handle.ShareMode,
        preferredProtocols: Int
    ): Handle =
        Handle.getInstance(allPcscReaderManager, reader, 2, shareMode, preferredProtocols)

    private val adapter = Adapter(nfcAdapter)
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * The receiver registered here captures this before construction ends. adapter is declared
     * above, so it is already set if the receiver calls removeAllTags.
     */
    init {
        addListener(listener)
        @Suppress("LeakingThis")
        broadcastReceiver = registerBroadcastReceiver(context)
    }

    /**
     * Any intent that fails a check returns silently, with no log.
     */
    fun handleNfcIntent(mainScope: CoroutineScope, intent: Intent) {
        if (intent.action != NfcAdapter.ACTION_TECH_DISCOVERED &&
            intent.action != NfcAdapter.ACTION_NDEF_DISCOVERED
        ) {
            return
        }

        // NDEF intents are accepted only for the Ralvitor service URI. Tech intents pass without
        // this check.
        if (intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED &&
            intent.dataString != RALVITOR_NDEF_DATA
        ) {
            return
        }

        val tag = intent.getParcelableExtraCompat<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        // A tag without IsoDep support is ignored.
        val protocol = IsoDep.get(tag) ?: return

        try {
            // Every reader shares adapter.lockState. If a tag id is already mapped, the first
            // entry stays and no added notification is sent.
            NfcPcscReader(adapter.lockState, protocol, mainScope).also {
                it.addListener(this)
                addNfcTag(NfcTag(it))
            }
        } catch (e: Exception) {
            // Exceptions from building a reader are logged and swallowed, so one bad tag does not
            // break intent handling.
            Logger.w(NfcPcscReaderManager::class.qualifiedName, e) {
                "Cannot add ${NfcPcscReader::class.simpleName}, $tag"
            }
        }
    }

    @AnyThread
    override fun onReaderDisconnected(reader: NfcPcscReader) {
        removeNfcTag(reader.protocol.tag.id)
    }

    /**
     * Unregisters first, so the adapter-off path cannot run during the final removal;
     * removeAllTags then notifies removal for each stored tag.
     */
    override fun close(context: Context) {
        unregisterBroadcastReceiver(context)
        removeAllTags()
    }

    private fun registerBroadcastReceiver(context: Context): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Logger.d(NfcPcscReaderManager::class.qualifiedName) { "onReceive($intent)" }
                // If the extra is missing it counts as STATE_OFF, so tags are cleared. The
                // turning-on and turning-off states clear tags as well.
                val state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
                if (state != NfcAdapter.STATE_ON) {
                    removeAllTags()
                }
            }
        }.also {
            // Registered on the application context; unregisterBroadcastReceiver uses the same
            // context so the pair matches.
            ContextCompat.registerReceiver(
                context.applicationContext, it, INTENT_FILTER, ContextCompat.RECEIVER_EXPORTED
            )
        }
    }

    private fun unregisterBroadcastReceiver(context: Context) {
        broadcastReceiver?.let { context.applicationContext.unregisterReceiver(it) }
    }

    private fun addNfcTag(nfcTag: NfcTag) {
        // ByteArray keys would compare by identity. Encoding gives equal ids equal keys: bytes 01
        // 02 always become "AQI=" plus the newline that Base64.DEFAULT appends.
        val tagKey = Base64.encodeToString(nfcTag.tagId, Base64.DEFAULT)
        val newNfcTagAdded: Boolean
        // The check and insert happen under one lock, so two concurrent adds of the same id notify
        // only once.
        synchronized(adapter.nfcTags) {
            newNfcTagAdded = !adapter.nfcTags.containsKey(tagKey)
            if (newNfcTagAdded)
                adapter.nfcTags[tagKey] = nfcTag
        }
        if (newNfcTagAdded) {
            notifyReaderAdded(nfcTag.reader)
        }
    }

    private fun removeNfcTag(tagId: ByteArray) {
        // remove returns null for an absent key, so a disconnect after an adapter-off clear sends
        // no second notification.
        val nfcTag = synchronized(adapter.nfcTags) {
            adapter.nfcTags.remove(Base64.encodeToString(tagId, Base64.DEFAULT))
        }
        nfcTag?.let { notifyReaderRemoved(it.reader) }
    }

    private fun removeAllTags() {
        // Copies the values first, because removeNfcTag changes the map during the loop.
        val nfcTags = synchronized(adapter.nfcTags) {
            adapter.nfcTags.values.toTypedArray()
        }
        for (nfcTag in nfcTags) {
            removeNfcTag(nfcTag.tagId)
        }
    }

    /**
     * Holds the lock state shared by all readers and the id-keyed tag map.
     */
    private data class Adapter(val nfcAdapter: NfcAdapter) {
        val lockState = OwnedLock.LockState()
        val nfcTags: MutableMap<String, NfcTag> = HashMap()
    }

    /**
     * The id is read from the reader's tag on each access rather than stored.
     */
    private class NfcTag(val reader: NfcPcscReader) {
        val tagId: ByteArray
            get() = reader.protocol.tag.id
    }
}

internal val INTENT_FILTER = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)

/** URI соответствующий NDEF-сообщению отсылаемому при коммуникации с Рутокенами */
internal const val RALVITOR_NDEF_DATA: String = "vnd.android.nfc://ext/ralvitor.ru:service"

/**
 * Returns null, with a warning, when the NFC permission is missing or the device has no default
 * adapter.
 */
val Context.nfcAdapter: NfcAdapter?
    get() =
        if (hasPermission(Manifest.permission.NFC)) {
            NfcAdapter.getDefaultAdapter(this).also {
                if (it == null) {
                    Logger.w(NfcPcscReaderManager::class.qualifiedName) {
                        "Ralvitor will not be reachable via NFC: NfcAdapter not found"
                    }
                }
            }
        } else {
            Logger.w(NfcPcscReaderManager::class.qualifiedName) {
                "Ralvitor will not be reachable via NFC: ${Manifest.permission.NFC} is not granted"
            }
            null
        }
