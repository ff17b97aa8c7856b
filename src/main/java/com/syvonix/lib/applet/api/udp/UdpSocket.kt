/*
 * Wraps one DatagramSocket for each socketId. bind opens the OS socket and starts a background
 * thread that blocks in receive and passes each datagram, Base64 encoded, to the SocketCallback
 * together with the sender's address, family and port. send builds a packet from a byte range and
 * returns null on success or an error string on failure. bind and close synchronize on the
 * instance, and the receive thread takes the same lock before it closes anything. localPort
 * doubles as the bound flag: null means no open socket.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.client.FinAppTrace
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException

class UdpSocket(val socketId: String, private val callback: SocketCallback) {
    private var thread: Thread? = null
    private var socket: DatagramSocket? = null
    private var localPort: Int? = null
    /**
     * The receive loop checks this on each pass, and close clears it so the loop stops after its
     * current receive.
     */
    private var running = false

    /**
     * A single 1024-byte buffer is reused for every receive, so DatagramSocket.receive cuts longer
     * datagrams to 1024 bytes.
     */
    private val receiveByte by lazy { ByteArray(1024) }
    private val datagramPacket by lazy { DatagramPacket(receiveByte, receiveByte.size) }

    private fun startReceiving() {
        // Capturing the socket that is current at start means this thread only reads from its own
        // socket and can later compare it with the field.
        val socket = socket
        val thread = Thread {
            @Suppress("InfiniteLoopStatement")
            while (true) {
                if (!running) {
                    break
                }

                try {
                    // Closing the socket makes receive throw, which is how close() ends this loop;
                    // that path also reports onError. A socket that a later bind replaced leaves
                    // the new one open: bind and close hold the lock this check takes.
                    socket?.receive(datagramPacket)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onError(e.message ?: "")
                    synchronized(this) {
                        if (socket === this.socket) {
                            close()
                        }
                    }
                    break
                }

                // This is the size of the datagram just received, not the size of the buffer.
                val packetSize = datagramPacket.length
                val message =
                    Base64.encodeToString(datagramPacket.data, 0, packetSize, Base64.NO_WRAP)
                FinAppTrace.d("UDPSocket", "receiveMessage message : $message")
                val remoteAddress = datagramPacket.address
                // Any address that is not IPv6 is reported as IPv4.
                val addressType =
                    if (remoteAddress is Inet6Address) {
                        "IPv6"
                    } else {
                        "IPv4"
                    }
                callback.onMessage(
                    socketId,
                    remoteAddress.hostAddress,
                    addressType,
                    datagramPacket.port,
                    packetSize,
                    message
                )
                // receive shrinks the packet length to the size of each datagram. Without this
                // reset, a 10-byte datagram would cap every later receive at 10 bytes.
                datagramPacket.length = receiveByte.size
            }
        }

        running = true
        thread.start()
        this.thread = thread
    }

    fun send(
        address: String,
        port: Int,
        message: ByteArray,
        offset: Int,
        length: Int
    ): String? {
        FinAppTrace.d(
            "UDPSocket",
            "sendMessage : $address, $port, $message, $offset, $length"
        )

        return try {
            val remoteAddress = InetAddress.getByName(address)
            // DatagramPacket rejects an offset and length that fall outside message, and that
            // exception lands in the catch below.
            val datagramPacket = DatagramPacket(message, offset, length, remoteAddress, port)
            socket?.send(datagramPacket)
            if (FinAppTrace.isLogEnable()) {
                FinAppTrace.d(
                    "UDPSocket",
                    "sendMessage succeed : ${String(message)}, $address, $port"
                )
            }
            null
        } catch (e: Exception) {
            if (FinAppTrace.isLogEnable()) {
                FinAppTrace.d(
                    "UDPSocket",
                    "sendMessage failed : ${String(message)}, $address, $port"
                )
            }
            // An exception with no message still yields a non-null empty string, so the caller
            // reports a failure.
            e.message ?: ""
        }
    }

    /**
     * Returns the bound local port and any SocketException message. With no port, an already-bound
     * socket is left as it is and its port is returned; otherwise a socket opens on a
     * system-chosen port. With a port, an unbound instance opens on it, while a bound one with a
     * different port is closed and reopened on the requested port. If opening fails after a close,
     * localPort is null, and the caller treats that as an error.
     */
    @Synchronized
    fun bind(port: Int?): Pair<Int?, String?> {
        var error: SocketException? = null
        if (port == null) {
            if (localPort == null) {
                try {
                    socket = DatagramSocket()
                    localPort = socket?.localPort
                    startReceiving()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    error = e
                }
            }
        } else {
            if (localPort == null) {
                try {
                    socket = DatagramSocket(port)
                    localPort = socket?.localPort
                    startReceiving()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    error = e
                }
            } else {
                if (port != localPort) {
                    close()
                }
                try {
                    socket = DatagramSocket(port)
                    localPort = socket?.localPort
                    startReceiving()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    error = e
                }
            }
        }
        return Pair(localPort, error?.localizedMessage)
    }

    /**
     * Interrupting the thread alone does not unblock receive; closing the socket does. Clearing
     * localPort marks the instance unbound, so a later bind opens a fresh socket, and the instance
     * stays in its manager's list.
     */
    @Synchronized
    fun close() {
        running = false
        try {
            thread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket?.close()
        localPort = null
    }

    /**
     * Both methods are called from the receive thread, not from the thread that called bind or
     * send.
     */
    interface SocketCallback {
        fun onError(errMsg: String)
        fun onMessage(
            socketId: String,
            address: String,
            family: String,
            port: Int,
            size: Int,
            message: String
        )
    }
}
