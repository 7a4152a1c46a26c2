/*
 * Drives the library's PC/SC socket from the client side, for tests. The constructor does the
 * handshake and stores the version the server answers with. send, receive and call then branch on
 * that version: version 1 writes a bare call type and body and gets results back without ids,
 * while version 2 wraps every call in an id-numbered Message. The typed helpers each send one call
 * and parse its result, except getStatusChange, which returns only the call id. The caller must
 * then collect that answer with receive before using call again, because call expects its own
 * result to arrive next.
 */
package ru.ralvitor.rtcore.network

import android.os.ParcelFileDescriptor
import com.google.protobuf.ByteString
import com.google.protobuf.MessageLite
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import ru.ralvitor.proto.PcscCall
import ru.ralvitor.proto.PcscCall.Call.CallType
import ru.ralvitor.proto.PcscMessage
import ru.ralvitor.proto.PcscPci
import ru.ralvitor.proto.PcscResult
import ru.ralvitor.proto.PcscVersion

/**
 * A PC/SC client of the library's socket, as the tests need one: it does the handshake and frames
 * the calls of protocol version 1 or 2 (all integers 4-byte big-endian).
 */
class PcscTestClient(private val pfd: ParcelFileDescriptor, requestedVersion: Int = 2) : Closeable {
    /**
     * Output is buffered, so every write sequence must end in a flush, as writeFrame and the
     * handshake do. Without that, the server would never see the bytes and readFrame would block
     * forever.
     */
    private val output = DataOutputStream(BufferedOutputStream(FileOutputStream(pfd.fileDescriptor)))
    private val input = DataInputStream(FileInputStream(pfd.fileDescriptor))
    /**
     * Version 2 message ids start at 1 and go up by one for each call sent; close also takes one
     * for its Close message.
     */
    private var nextId = 1L
    /**
     * Holds the version the server replied with, which can differ from requestedVersion; only this
     * value decides the framing used afterwards.
     */
    val version: Int

    init {
        val request = PcscVersion.Version.newBuilder().setVersion(requestedVersion).build().toByteArray()
        // The handshake frame is a leading 0, then a length and the Version message. The reply is
        // read only after the flush, so the server has the request before the client blocks.
        output.writeInt(0)
        output.writeInt(request.size)
        output.write(request)
        output.flush()
        version = PcscVersion.Version.parseFrom(readFrame()).version
    }

    /** Sends a call and returns its id. */
    fun send(type: CallType, body: MessageLite): Long {
        // The id is taken in both versions, but only version 2 puts it on the wire.
        val id = nextId++
        if (version == 1) {
            // Version 1 frames a call as its type number followed by a length-prefixed body, with
            // no message wrapper and no id.
            output.writeInt(type.number)
            writeFrame(body.toByteArray())
        } else {
            val call = PcscCall.Call.newBuilder().setType(type).setBody(body.toByteString()).build()
            writeFrame(PcscMessage.Message.newBuilder().setId(id).setType(PcscMessage.Message.MessageType.Call)
                .setBody(call.toByteString()).build().toByteArray())
        }
        return id
    }

    /** Reads the next result: the id of its call (0 in version 1) and its body. */
    fun receive(): Pair<Long, ByteString> {
        val frame = readFrame()
        // Version 1 results carry no id, so 0 is returned and the whole frame is the body.
        if (version == 1) return 0L to ByteString.copyFrom(frame)
        val message = PcscMessage.Message.parseFrom(frame)
        // Any other message type from the server fails the test here, rather than being parsed as
        // a result.
        check(message.type == PcscMessage.Message.MessageType.Result) { "Not a result: $message" }
        val result = PcscResult.Result.parseFrom(message.body)
        return result.callId to result.body
    }

    /**
     * Every helper below blocks until its own result comes back through call, and then parses the
     * body as that call's result type.
     */
    fun listReaders(): PcscResult.ListReadersResult =
        PcscResult.ListReadersResult.parseFrom(call(CallType.ListReaders, PcscCall.ListReadersCall.getDefaultInstance()))

    /**
     * Defaults share mode 2 and preferred protocols 3 are passed through as they are. Tests
     * override shareMode to check how a second connect is refused.
     */
    fun connect(reader: String, shareMode: Int = 2, protocols: Int = 3): PcscResult.ConnectResult =
        PcscResult.ConnectResult.parseFrom(call(CallType.Connect, PcscCall.ConnectCall.newBuilder()
            .setReaderName(reader).setShareMode(shareMode).setPreferredProtocols(protocols).build()))

    fun status(card: Int): PcscResult.StatusResult =
        PcscResult.StatusResult.parseFrom(call(CallType.Status, PcscCall.StatusCall.newBuilder().setCard(card).build()))

    /**
     * The PCI request always names protocol 2, whatever protocol connect actually agreed.
     */
    fun transmit(card: Int, apdu: ByteArray): PcscResult.TransmitResult =
        PcscResult.TransmitResult.parseFrom(call(CallType.Transmit, PcscCall.TransmitCall.newBuilder().setCard(card)
            .setSendBuffer(ByteString.copyFrom(apdu))
            .setRequest(PcscPci.PciRequest.newBuilder().setProtocol(2)).build()))

    fun disconnect(card: Int, disposition: Int = 0): PcscResult.DisconnectResult =
        PcscResult.DisconnectResult.parseFrom(call(CallType.Disconnect, PcscCall.DisconnectCall.newBuilder()
            .setCard(card).setDisposition(disposition).build()))

    /**
     * Only sends the call and returns its id, so a long wait can run while the test does other
     * work. Keys and values come from the same map, so reader names and current states line up
     * pair by pair.
     */
    fun getStatusChange(timeout: Int, states: Map<String, Int>): Long =
        send(CallType.GetStatusChange, PcscCall.GetStatusChangeCall.newBuilder().setTimeout(timeout)
            .addAllReaderNames(states.keys).addAllCurrentStates(states.values).build())

    fun call(type: CallType, body: MessageLite): ByteString {
        val id = send(type, body)
        // In version 2, a result for any other id fails. An unread getStatusChange answer arriving
        // first would therefore break the next call. Version 1 has no ids to compare.
        return receive().also { check(version == 1 || it.first == id) { "Result of call ${it.first}, not $id" } }.second
    }

    private fun writeFrame(frame: ByteArray) {
        // Each frame is a 4-byte length, then exactly that many bytes.
        output.writeInt(frame.size)
        output.write(frame)
        output.flush()
    }

    /**
     * readFully blocks until the whole body has arrived; a stream that ends early throws instead
     * of returning a short array.
     */
    private fun readFrame(): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }

    /** Ends the session: a Close message in version 2, then the descriptor is closed. */
    override fun close() {
        // Only version 2 has a Close message; in any other version the descriptor is just closed.
        if (version == 2) {
            writeFrame(PcscMessage.Message.newBuilder().setId(nextId++)
                .setType(PcscMessage.Message.MessageType.Close).build().toByteArray())
        }
        pfd.close()
    }
}
