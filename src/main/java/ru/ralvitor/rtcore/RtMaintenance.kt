/*
 * Wraps an optional network server, turns any failure to create a connected socket into a printed
 * stack trace and a null result, and on close releases the server once and drops it.
 */
package ru.ralvitor.rtcore

import android.content.Context
import android.os.ParcelFileDescriptor
import ru.ralvitor.rtcore.network.NetworkServer
import ru.ralvitor.rtcore.utils.ContextCloseable

class RtMaintenance(networkServer: NetworkServer?) : ContextCloseable {

    private var _networkServer: NetworkServer? = networkServer
    val networkServer: NetworkServer get() = _networkServer!!

    /**
     * After close, the getter's null assertion also throws, so callers get null here too.
     */
    fun makeNewConnectedSocketFd(): ParcelFileDescriptor? = try {
        networkServer.makeNewConnectedSocketFd()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    override fun close(context: Context) {
        _networkServer?.safeClose(context)
        _networkServer = null
    }
}
