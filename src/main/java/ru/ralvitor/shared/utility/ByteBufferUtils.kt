package ru.ralvitor.shared.utility

import java.nio.ByteBuffer

/**
 * Returns a new read-only byte buffer with same contents as the given one, but with a position set
 * to 0.
 */
fun ByteBuffer.asROBufferResetPosition(): ByteBuffer {
    return asReadOnlyBuffer().apply { position(0) }
}

/**
 * Returns a new array with the [ByteBuffer.limit] as its size and contents copied from the given
 * ByteBuffer.
 *
 * @return The array
 */
fun ByteBuffer.asArray(): ByteArray {
    // Copies from index 0 up to limit whatever the current position is, and leaves this buffer's
    // position unchanged.
    return ByteArray(limit()).also { arr -> asROBufferResetPosition().get(arr) }
}

fun ByteBuffer.getUShort(): UShort = getShort().toUShort()

fun ByteBuffer.getUByte(): UByte = get().toUByte()
