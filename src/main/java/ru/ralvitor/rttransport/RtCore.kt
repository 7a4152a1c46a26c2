package ru.ralvitor.rttransport

import android.app.PendingIntent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.PatternMatcher

// PendingIntent.FLAG_MUTABLE on Android 12 and newer, no flags otherwise.
private val PENDING_INTENT_FLAGS: Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Android 12 and newer require an explicit mutability flag on a PendingIntent; mutable
        // lets the system add extras to it.
        PendingIntent.FLAG_MUTABLE
    } else {
        0 // No flags
    }

/**
 * NFC tag scanning intent filters for Ralvitor tags.
 */
private val NFC_FOREGROUND_DISPATCH_FILTERS: Array<IntentFilter> =
    arrayOf(
        IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
            addDataScheme("vnd.android.nfc")
            addDataAuthority("ext", null)
            addDataPath("/ralvitor.ru:service", PatternMatcher.PATTERN_PREFIX)
        }
    )

/**
 * Technology lists for tag scanning.
 */
private val NFC_TECH_LISTS: Array<Array<String>> =
    arrayOf(
        arrayOf(IsoDep::class.java.name)
    )

private inline fun InitParameters.withInterfaceEnabled(
    tokenInterface: TokenInterface,
    block: () -> Unit
) {
    if (isTokenInterfaceEnabled(tokenInterface)) block()
}
