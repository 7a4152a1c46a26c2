package ru.ralvitor.rtcore.nfc

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import ru.ralvitor.stubs.NfcToken

/** Shared NFC test setup; tests using it register ShadowTokenIsoDep with @Config(shadows = ...). */
object NfcTestSupport {
    /** Gives the app NFC permission and an adapter that is present and on; call before any NFC use. */
    fun installAdapter(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.NFC)
        // Read once, when the NfcManager system service is first made.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(adapter(app)).setEnabled(true)
    }

    fun adapter(app: Application): NfcAdapter = NfcAdapter.getDefaultAdapter(app)

    /** Turns the adapter on or off and delivers the state broadcast, as the system does. */
    fun setAdapterOn(app: Application, on: Boolean) {
        shadowOf(adapter(app)).setEnabled(on)
        app.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, if (on) NfcAdapter.STATE_ON else NfcAdapter.STATE_OFF))
        idle()
    }

    /** The intent that foreground dispatch delivers when [token] is held to the phone. */
    fun tagIntent(token: NfcToken, action: String = NfcAdapter.ACTION_TECH_DISCOVERED, uri: String? = null): Intent =
        Intent(action).setData(uri?.let(Uri::parse)).putExtra(NfcAdapter.EXTRA_TAG, token.tag)

    /** Runs what is posted to the main looper (reader events reach observers there). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
