/*
 * Reports the progress of OkHttp transfers. For downloads, a network interceptor wraps each
 * response body so that every read from its source calls a ProgressListener. For uploads,
 * ProgressRequestBody counts the bytes passing through a sink wrapped around the real one.
 * Callbacks run on whichever thread reads or writes the body.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSink
import okio.ForwardingSource
import okio.Okio

interface ProgressListener {
    /** [total] is -1 when the length is unknown; [done] is true once the body is read. */
    fun onProgress(bytesSent: Long, total: Long, done: Boolean)
}

interface UploadProgressListener {
    fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
}

object ProgressUtil {

    /** A client like [client] whose response bodies report their reading to [listener]. */
    @JvmStatic
    fun addProgressListener(client: OkHttpClient, listener: ProgressListener): OkHttpClient =
        client.newBuilder()
            .addNetworkInterceptor { chain ->
                val response = chain.proceed(chain.request())
                // Only the body is swapped; the status and headers stay as the network returned
                // them.
                response.newBuilder().body(ProgressResponseBody(response.body()!!, listener)).build()
            }
            .build()

    private class ProgressResponseBody(
        private val body: ResponseBody,
        private val listener: ProgressListener
    ) : ResponseBody() {

        // The counted source is made once on first use and then reused, so total keeps adding
        // across reads. A read of -1 reports done with the final count.
        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                var total = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read >= 0) total += read
                    listener.onProgress(total, body.contentLength(), read < 0)
                    return read
                }
            })
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}

/**
 * Wraps a request body so that writing it reports the bytes written to [listener].
 */
class ProgressRequestBody(
    private val body: RequestBody,
    private val listener: UploadProgressListener
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // With an unknown length of -1, written never equals total, so done is never reported.
        val total = contentLength()
        val counting = Okio.buffer(object : ForwardingSink(sink) {
            var written = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                listener.onProgress(written, total, written == total)
            }
        })
        // The body writes into the counting buffer, which passes its data on in chunks; flush
        // pushes the last buffered bytes through so the final count is reported.
        body.writeTo(counting)
        counting.flush()
    }
}
