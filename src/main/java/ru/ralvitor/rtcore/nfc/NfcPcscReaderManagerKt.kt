@file:JvmName("NfcPcscReaderManagerKt")

package ru.ralvitor.rtcore.nfc

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.nfc.NfcAdapter

import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.hasPermission

/**
 * Only adapter on/off state changes are received, not tag discoveries.
 */
internal val INTENT_FILTER = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)

/** URI соответствующий NDEF-сообщению отсылаемому при коммуникации с Рутокенами */
internal const val RALVITOR_NDEF_DATA: String = "vnd.android.nfc://ext/ralvitor.ru:service"

/**
 * Null when the NFC permission is not granted or the device has no adapter. Both cases log a
 * warning on every access.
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
