/*
 * Gzips the body of any request whose Content-Encoding header is exactly gzip, then buffers the
 * compressed bytes so the rewritten request has a known length. intercept wraps the body in
 * GzipBody, assemblyBody writes it into a Buffer, and BufferedBody replays that buffer.
 */
package com.syvonix.lib.applet.net

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

/**
 * 压缩合并请求体内数据的拦截器
 *
 */
class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalBody = originalRequest.body()


        // 跳过不需要压缩的情况
        // 1. body为空
        // 2. 该请求未指定gzip压缩格式
        if (originalBody == null
            || originalRequest.header("Content-Encoding") != "gzip") {
            return chain.proceed(originalRequest)
        }

        val assemblyRequest = originalRequest.newBuilder()
            .method(originalRequest.method(), assemblyBody(gzip(originalBody)))
            .build()

        return chain.proceed(assemblyRequest)
    }

    private fun gzip(body: RequestBody): RequestBody {
        return GzipBody(body)
    }

    private fun assemblyBody(body: RequestBody): RequestBody {
        val buffer = Buffer()
        body.writeTo(buffer)
        return BufferedBody(body, buffer)
    }

    private class GzipBody(private val delegate: RequestBody?) : RequestBody() {

        override fun contentType(): MediaType? {
            return delegate?.contentType()
        }

        override fun contentLength(): Long {
            // -1 marks the length as unknown, because the compressed size is known only after
            // writing.
            return -1L
        }

        override fun writeTo(sink: BufferedSink) {
            val gzipSink = Okio.buffer(GzipSink(sink))
            delegate?.writeTo(gzipSink)
            // Closing finishes the gzip stream and writes its trailer; without it the output is
            // incomplete.
            gzipSink.close()
        }

    }

    private class BufferedBody(private val delegate: RequestBody, private val buffer: Buffer) : RequestBody() {
        override fun contentType(): MediaType? {
            return delegate.contentType()
        }

        override fun contentLength(): Long {
            return buffer.size()
        }

        override fun writeTo(sink: BufferedSink) {
            // Writing a snapshot leaves the buffer intact, so the body can be written more than
            // once with the same bytes.
            sink.write(buffer.snapshot())
        }
    }

}
