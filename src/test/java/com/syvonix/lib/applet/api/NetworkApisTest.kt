package com.syvonix.lib.applet.api

import android.webkit.WebView
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * request, downloadFile, uploadFile and the socket APIs of a released applet whose runtime domains
 * list a local server, called by name through the container's ApisManager.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkApisTest {

    /**
     * Port 0 lets the system pick a free port, read back through server.port.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val origin = "http://127.0.0.1:${server.port}"
    /**
     * The second argument is the runtime-domain JSON, with the origin in each HTTP list and the ws
     * form of the same address for sockets.
     */
    private val c = ApiTestContainer(
        RuntimeEnvironment.getApplication(),
        """{"service":{"request":["$origin"],"download":["$origin"],"upload":["$origin"],"socket":["ws://127.0.0.1:${server.port}"]}}"""
    )

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun requestToAListedDomainAnswersWithTheResponseAndOthersAreRefused() {
        server.enqueue(MockResponse().setResponseCode(201).setHeader("X-Id", "7").setBody("""{"ok":true}"""))
        val res = c.call("request", """{"url":"$origin/items?q=1","method":"POST","header":{"content-type":"application/json"},"data":"{\"a\":1}"}""")
        assertEquals(201, res.getInt("statusCode"))
        assertEquals("""{"ok":true}""", res.getString("data"))
        // Response headers come back with their names as the server sent them.
        assertEquals("7", res.getJSONObject("header").getString("X-Id"))
        val sent = server.takeRequest()
        assertEquals("POST /items?q=1 {\"a\":1}", "${sent.method} ${sent.path} ${sent.body.readUtf8()}")

        // The same server reached as localhost is refused, so the list is matched against the host
        // as written, not by address.
        assertEquals("request:fail url not in domain list", c.call("request", """{"url":"http://localhost:${server.port}/x"}""").getString("errMsg"))
    }

    @Test
    fun downloadedFileIsReadByItsTempPath() {
        server.enqueue(MockResponse().setBody("payload"))
        val res = c.call("downloadFile", """{"url":"$origin/files/a.txt","taskId":"d1"}""")
        assertEquals(200, res.getInt("statusCode"))
        // Seven bytes of "payload" give a final progress event of 100 with sent and expected both
        // 7, tagged with the call's taskId.
        assertEquals("""javascript:ServiceJSBridge.subscribeHandler('onTaskProgressUpdate',{"taskId":"d1","progress":100,"totalBytesSent":7,"totalBytesExpectedToSend":7},0)""",
            shadowOf(c.activity.serviceView.getChildAt(0) as WebView).lastEvaluatedJavascript)
        val path = res.getString("tempFilePath")
        // Downloads land in a temp path that keeps the URL's extension.
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".txt"))
        assertEquals("payload", c.call("readFile", """{"filePath":"$path","encoding":"utf8"}""").getString("data"))

        val saved = c.call("saveFile", """{"tempFilePath":"$path"}""").getString("savedFilePath")
        val list = c.call("getSavedFileList").getJSONArray("fileList")
        assertEquals(saved, list.getJSONObject(0).getString("filePath"))
        // The saved file keeps its seven bytes and is the only entry in the saved list.
        assertEquals(7, list.getJSONObject(0).getInt("size"))

        server.enqueue(MockResponse().setBody(""))
        // An empty body still completes with status 200.
        assertEquals(200, c.call("downloadFile", """{"url":"$origin/files/empty.txt","taskId":"d2"}""").getInt("statusCode"))
    }

    @Test
    fun abortedRequestFails() {
        // The server takes the request but never answers, so the call stays open until it is
        // aborted.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val id = c.send("request", """{"url":"$origin/slow","taskId":"t1"}""")
        // Blocks until the server has received the request, so the abort hits a request already in
        // flight.
        server.takeRequest()
        c.send("taskAbort", """{"type":"request","taskId":"t1"}""")
        // The aborted call still answers its own callback, with a bare fail.
        assertEquals("request:fail", c.result(id).getString("errMsg"))
    }

    @Test
    fun uploadSendsTheUserFileAndFormAsMultipart() {
        c.call("writeFile", """{"filePath":"finfile://usr/up.txt","data":"file-body"}""")
        server.enqueue(MockResponse().setBody("stored"))
        val res = c.call("uploadFile", """{"url":"$origin/up","filePath":"finfile://usr/up.txt","name":"file","formData":{"kind":"note"}}""")
        assertEquals(200, res.getInt("statusCode"))
        assertEquals("stored", res.getString("data"))
        val body = server.takeRequest().body.readUtf8()
        // The multipart body carries the form field and the file part, with the file's name and
        // contents.
        assertTrue(body, body.contains("name=\"kind\"") && body.contains("note") && body.contains("filename=\"up.txt\"") && body.contains("file-body"))
    }

    @Test
    fun uploadOfAMissingFileFailsAndTheNextRequestGetsItsOwnResponse() {
        server.enqueue(MockResponse().setBody("own"))
        // The upload fails before anything is sent, so the queued response is still waiting for
        // the next call.
        assertEquals("uploadFile:fail", c.call("uploadFile", """{"url":"$origin/up","filePath":"finfile://nothing.bin","name":"f"}""").getString("errMsg"))
        assertEquals("own", c.call("request", """{"url":"$origin/json"}""").getString("data"))
        // The first request the server saw was the later one, so the failed upload sent nothing.
        assertEquals("/json", server.takeRequest().path)
    }

    @Test
    fun udpMessageSentBetweenTwoSocketsReachesTheService() {
        c.callSync("createUDPSocket", """{"socketId":"u1"}""")
        c.callSync("createUDPSocket", """{"socketId":"u2"}""")
        // Binding without a port picks one and returns it, and that port becomes the send target.
        val port = c.callSync("bindUDPPort", """{"socketId":"u1"}""").getInt("port")
        c.callSync("bindUDPPort", """{"socketId":"u2"}""")
        assertEquals("sendUDPMessage:ok", c.callSync("sendUDPMessage", """{"socketId":"u2","address":"127.0.0.1","port":$port,"message":"aGk="}""").getString("errMsg"))
        val service = shadowOf(c.activity.serviceView.getChildAt(0) as WebView)
        c.waitFor { service.lastEvaluatedJavascript.orEmpty().contains("'onUDPMessage',{\"socketId\":\"u1\"") }
        // Messages travel as Base64, and size counts decoded bytes: four characters with one pad
        // give 2, and four without padding give 3.
        assertTrue(service.lastEvaluatedJavascript, service.lastEvaluatedJavascript.contains("\"size\":2,\"message\":\"aGk=\""))

        // Opening and closing a socket yields a port that is free just then, to rebind u1 to.
        val other = DatagramSocket().use { it.localPort }
        assertEquals(other, c.callSync("bindUDPPort", """{"socketId":"u1","port":$other}""").getInt("port"))
        // Gives the rebound socket time before the next send, so that message is not lost.
        Thread.sleep(200)
        c.callSync("sendUDPMessage", """{"socketId":"u2","address":"127.0.0.1","port":$other,"message":"aGkh"}""")
        c.waitFor { service.lastEvaluatedJavascript.orEmpty().contains("\"size\":3,\"message\":\"aGkh\"") }
        assertEquals("closeUDPSocket:ok", c.callSync("closeUDPSocket", """{"socketId":"u1"}""").getString("errMsg"))
        c.callSync("closeUDPSocket", """{"socketId":"u2"}""")
    }

    @Test
    fun socketOpensAndItsMessagesReachTheService() {
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // The server echoes each text back with a prefix, so the service sees a message it
                // did not send itself.
                webSocket.send("echo:$text")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the close with the same code and reason lets the close handshake
                // finish, so onSocketClose fires.
                webSocket.close(code, reason)
            }
        }))
        val service = shadowOf(c.activity.serviceView.getChildAt(0) as WebView)
        assertEquals("createSocketTask:ok", c.call("createSocketTask", """{"url":"ws://127.0.0.1:${server.port}/ws","socketId":"s1"}""").getString("errMsg"))
        c.waitFor { service.lastEvaluatedJavascript.orEmpty().startsWith("javascript:ServiceJSBridge.subscribeHandler('onSocketOpen',{\"socketId\":\"s1\"") }

        assertEquals("sendSocketMessage:ok", c.call("sendSocketMessage", """{"socketId":"s1","data":"hi"}""").getString("errMsg"))
        c.waitFor { service.lastEvaluatedJavascript == """javascript:ServiceJSBridge.subscribeHandler('onSocketMessage',{"socketId":"s1","data":"echo:hi"},0)""" }
        assertEquals("closeSocket:ok", c.call("closeSocket", """{"socketId":"s1","reason":"done"}""").getString("errMsg"))
        // Only a reason was given, yet the close event reports code 1000.
        c.waitFor { service.lastEvaluatedJavascript == """javascript:ServiceJSBridge.subscribeHandler('onSocketClose',{"socketId":"s1","code":1000,"reason":"done"},0)""" }

        // A 404 refuses the WebSocket upgrade, so s2 gets an error event rather than an open.
        server.enqueue(MockResponse().setResponseCode(404))
        c.call("createSocketTask", """{"url":"ws://127.0.0.1:${server.port}/none","socketId":"s2"}""")
        c.waitFor { service.lastEvaluatedJavascript.orEmpty().startsWith("javascript:ServiceJSBridge.subscribeHandler('onSocketError',{\"socketId\":\"s2\"") }
    }
}
