/*
 * Supplies SSL sockets from the platform's default TLS context and, on Android before API 21,
 * restricts each created socket to TLSv1.2. Every createSocket overload delegates to the wrapped
 * factory and passes the result through enableTls12, and the cipher suites come straight from that
 * factory.
 */
package com.syvonix.lib.applet.net

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 旨在支持Android API 21以下的TLS v1.2
 */
class Tls12SocketFactory : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> {
        return sslSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return sslSocketFactory.supportedCipherSuites
    }

    override fun createSocket(host: String, port: Int): Socket {
        return sslSocketFactory.createSocket(host, port).apply(::enableTls12)
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        return sslSocketFactory.createSocket(host, port, localHost, localPort).apply(::enableTls12)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        return sslSocketFactory.createSocket(host, port).apply(::enableTls12)
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return sslSocketFactory.createSocket(address, port, localAddress, localPort).apply(::enableTls12)
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        return sslSocketFactory.createSocket(s, host, port, autoClose).apply(::enableTls12)
    }

    /**
     * On API 21 and later, or for a socket that is not an SSLSocket, the socket is returned with
     * its protocol settings untouched.
     */
    private fun enableTls12(socket: Socket): Socket {
        if (Build.VERSION.SDK_INT < 21
            && socket is SSLSocket) {
            // This replaces the enabled protocol list rather than adding to it, so on older
            // devices the socket offers only TLSv1.2.
            socket.enabledProtocols = protocols
        }
        return socket
    }

    private val sslSocketFactory: SSLSocketFactory
    private val protocols = arrayOf("TLSv1.2")

    init {
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        val context = SSLContext.getInstance("TLS").apply {
            init(null, null, null)
        }
        sslSocketFactory = context.socketFactory
    }

}
