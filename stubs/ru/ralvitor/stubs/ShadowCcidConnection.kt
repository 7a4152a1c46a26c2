/*
 * Stand-in for the USB connection to a UsbCcidToken: a Robolectric shadow of UsbDeviceConnection
 * that replaces Robolectric's own (which only echoes bulk transfers), not rebuilt. It hands the
 * claim, control and bulk transfers, descriptors and close of a connection to the token it was
 * opened on, so that the library's CCID code can run under Robolectric. It extends
 * ShadowUsbDeviceConnection, whose UsbRequest link carries the token's interrupt messages.
 * Register it per test class with @Config(shadows = [...]).
 */
package ru.ralvitor.stubs

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowCcidConnection : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var connection: UsbDeviceConnection

    private val token by lazy { UsbCcidToken.of(ReflectionHelpers.getField<UsbDevice>(connection, "mDevice")) }

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean) = token.claim(this)

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int
    ) = token.controlTransfer(requestType, request, buffer, length)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        token.bulkTransfer(endpoint, buffer, length)

    @Implementation
    fun getRawDescriptors() = token.rawDescriptors()

    @Implementation
    fun close() {
        token.connections -= this
    }
}
