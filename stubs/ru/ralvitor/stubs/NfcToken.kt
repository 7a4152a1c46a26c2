/*
 * Stand-in for a token held to the phone's NFC antenna: not rebuilt, it lets the NFC reader code
 * run under Robolectric. [NfcToken.tag] is the android.nfc.Tag the adapter would deliver (the
 * token's id, IsoDep technology only); ShadowTokenIsoDep, registered per test with
 * @Config(shadows = [ShadowTokenIsoDep::class]), plays that tag's IsoDep: its card is TokenCard,
 * and once the token is taken out of range connect and transceive throw TagLostException.
 */
package ru.ralvitor.stubs

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

class NfcToken(id: ByteArray) {
    val tag: Tag = Tag.createMockTag(id, intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0)

    @Volatile
    var inRange = true

    init {
        tokens[id.toList()] = this
    }

    internal companion object {
        private val tokens = ConcurrentHashMap<List<Byte>, NfcToken>()

        fun of(tag: Tag): NfcToken = tokens.getValue(tag.id.toList())
    }
}

/** IsoDep of an [NfcToken]'s tag; connect, close and isConnected come from the base shadow. */
@Implements(IsoDep::class)
class ShadowTokenIsoDep : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var isoDep: IsoDep

    private fun checkInRange() {
        if (!NfcToken.of(isoDep.tag).inRange) throw TagLostException("Tag was lost.")
    }

    @Implementation
    override fun connect() {
        checkInRange()
        super.connect()
    }

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        check(isConnected()) { "Call connect() first!" }
        checkInRange()
        return TokenCard.answer(data)
    }

    @Implementation
    protected fun setTimeout(@Suppress("UNUSED_PARAMETER") timeout: Int) {}
}
