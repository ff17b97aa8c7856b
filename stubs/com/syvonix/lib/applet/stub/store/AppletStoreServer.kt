// STAND-IN: the applet store server, which cannot be had here. A small HTTP server on 127.0.0.1
// (port from the constructor, else the system property "applet.store.port", else a free one)
// that serves the endpoints the SDK calls from a folder of applets laid out by a test or the
// example:
//   framework/framework.json  {"version": "1.0.0", "sequence": 1}; framework/files/... its files
//   applets/<appId>/applet.json  the applet's info (name, version, sequence, groupId, description,
//        icon, developer, packages [{name, root, pages}], fileMd5 (md5 recorded at publishing;
//        computed when absent), gray {version, sequence, rules {key: value}}, qrCodes [...],
//        managers [userId...]); applets/<appId>/files/... its files (or packages/<name>/... per
//        package); applets/<appId>/gray/files/... the grey version's files
//   domain-crts/<organId>.json [{domain, crt, expired}]; qrcodes/<infoId>.json start info;
//   license-config.json, report-config.json (optional; defaults otherwise)
// Zips are built from those files, encrypted with the password the SDK derives
// (md5("miniprogram" + appId), for the framework md5("miniprogram" + version)). Requests must
// carry the configured sdk key and a valid signature (MD5, or SM3 for "mop-encryption-type: SM").
package com.syvonix.lib.applet.stub.store

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.util.encoders.Hex
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AppletStoreServer @JvmOverloads constructor(
    private val root: File,
    private val sdkKey: String,
    private val sdkSecret: String,
    port: Int = Integer.getInteger("applet.store.port", 0)
) {
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val zipDir = File(root, ".zips").apply { mkdirs() }
    private val builtZips = HashMap<String, File>()

    /** The events the SDK reported, in the order they arrived. */
    val reportedEvents: MutableList<JsonObject> = CopyOnWriteArrayList()

    /** The paths of all requests, in the order they arrived. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, error("SERVER_ERROR", e.toString()))
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): AppletStoreServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests.add(path)
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path.startsWith("/files/")) {
            val file = synchronized(builtZips) { builtZips[path.removePrefix("/files/")] }
            if (file == null || !file.isFile) {
                reply(exchange, 404, error("FILE_NOT_FOUND", "no file $path"))
            } else {
                exchange.responseHeaders.add("Content-Type", "application/zip")
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            }
            return
        }
        val api = Regex("^/api/v([12])/mop/(.*)$").find(path)
        if (api == null) {
            reply(exchange, 404, error("NOT_FOUND", "no api $path"))
            return
        }
        val encrypted = api.groupValues[1] == "2"
        val name = api.groupValues[2]
        val data: Any? = try {
            checkKey(exchange)
            when {
                name == "runtime/framework" -> frameworkInfo(query, encrypted)
                name == "runtime/applet/info" -> appletInfo(exchange, JsonParser.parseString(body).asJsonObject)
                name == "runtime/applet/batch-info" -> batchInfo(exchange, JsonParser.parseString(body).asJsonObject)
                name == "runtime/applet/search" -> search(query["text"].orEmpty())
                name == "runtime/applet/parse-qrcode" -> parseQrCode(query["qrcode"].orEmpty())
                name.startsWith("runtime/applet/") -> qrCodeLink(exchange, name.removePrefix("runtime/applet/"), query)
                name == "runtime/domain-crt" -> readJson("domain-crts/${safe(query["organId"].orEmpty())}.json") ?: JsonArray()
                name == "runtime/license-config" -> readJson("license-config.json") ?: JsonObject()
                name == "runtime/data-report/apm/private/config" -> readJson("report-config.json") ?: defaultReportConfig()
                name == "runtime/data-report/apm/private" -> report(exchange, JsonParser.parseString(body).asJsonObject)
                name == "runtime/data-report/apm/common" -> null.also { checkSign(exchange, JsonParser.parseString(body).asJsonObject) }
                name == "runtime/manage/ver-list" -> versionList(exchange, JsonParser.parseString(body).asJsonObject)
                name == "runtime/manage/app-list" -> managedApplets(exchange, JsonParser.parseString(body).asJsonObject)
                else -> throw Fail(404, "NOT_FOUND", "no api $name")
            }
        } catch (fail: Fail) {
            reply(exchange, fail.status, error(fail.code, fail.message.orEmpty()))
            return
        }
        reply(exchange, 200, JsonObject().apply {
            addProperty("errcode", "OK")
            addProperty("error", "")
            add("data", gson.toJsonTree(data))
        })
    }

    private fun checkKey(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("mop-sdk-key").orEmpty()
        if (key != sdkKey) throw Fail(403, "SDK_KEY_INVALID", "sdk key $key is not known to this store")
    }

    /** The SDK's rule: params joined by '&' with "&secret=" appended, MD5 or SM3, upper case. */
    private fun sign(encryptionType: String?, vararg params: String): String {
        val text = params.joinToString("&") + "&secret=$sdkSecret"
        val bytes = text.toByteArray(Charsets.UTF_8)
        val digest = if (encryptionType == "SM") {
            SM3Digest().run { update(bytes, 0, bytes.size); ByteArray(digestSize).also { doFinal(it, 0) } }
        } else {
            MessageDigest.getInstance("MD5").digest(bytes)
        }
        return Hex.toHexString(digest).uppercase()
    }

    private fun checkSign(exchange: HttpExchange, body: JsonObject, vararg signed: String) {
        val expected = sign(
            exchange.requestHeaders.getFirst("mop-encryption-type"),
            *signed, "timestamp=${body.str("timestamp")}", "uuid=${body.str("uuid")}"
        )
        if (!expected.equals(body.str("sign"), ignoreCase = true)) throw Fail(403, "SIGN_INVALID", "signature does not match")
    }

    private fun sortedConfList(list: JsonArray?): String =
        gson.toJson(JsonArray().apply { list?.sortedBy { it.asJsonObject.str("key") }?.forEach { add(it) } })

    private fun frameworkInfo(query: Map<String, String>, encrypted: Boolean): Any {
        val meta = readJson("framework/framework.json")?.asJsonObject ?: JsonObject()
        val version = meta.str("version").ifEmpty { "1.0.0" }
        val sequence = meta.get("sequence")?.asInt ?: 0
        val zip = buildZip("framework-$version-$sequence.zip", File(root, "framework/files"), "miniprogram$version")
        val info = JsonObject().apply {
            addProperty("version", version)
            addProperty("sequence", sequence)
            addProperty("downUrl", "$url/files/${zip.name}")
            addProperty("downMd5", md5(zip))
        }
        if (!encrypted) return info
        val plain = gson.toJson(JsonObject().apply { addProperty("uuid", query["uuid"]); add("data", info) })
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(md5(sdkSecret.toByteArray()).toByteArray().copyOf(16), "AES"))
        return JsonObject().apply {
            addProperty("encryptData", Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8))))
        }
    }

    private fun appletMeta(appId: String): JsonObject? = readJson("applets/${safe(appId)}/applet.json")?.asJsonObject

    /**
     * The applet's release, or its grey version when every rule matches one of the configs.
     */
    private fun describe(appId: String, confList: JsonArray?): JsonObject {
        val meta = appletMeta(appId) ?: throw Fail(404, "FS_APP_ID_NOT_FOUND", "applet $appId does not exist in this store")
        val gray = meta.getAsJsonObject("gray")
        val configs = confList?.associate { it.asJsonObject.str("key") to it.asJsonObject.get("value")?.let { v -> if (v.isJsonPrimitive) v.asString else v.toString() } }.orEmpty()
        val inGray = gray != null && gray.getAsJsonObject("rules")?.entrySet()?.all { (k, v) -> configs[k] == v.asString } == true
        val dir = File(root, "applets/${safe(appId)}" + if (inGray) "/gray" else "")
        val version = if (inGray) gray!!.str("version") else meta.str("version")
        val sequence = if (inGray) gray!!.get("sequence")?.asInt ?: 0 else meta.get("sequence")?.asInt ?: 0
        val password = "miniprogram$appId"
        val info = JsonObject()
        listOf("name", "groupId", "groupName", "description", "icon", "developer", "thumbnail", "versionDescription")
            .forEach { key -> meta.get(key)?.let { info.add(key, it) } }
        info.addProperty("id", appId)
        info.addProperty("version", version)
        info.addProperty("sequence", sequence)
        info.addProperty("appletType", "release")
        info.addProperty("inGrayRelease", inGray)
        info.addProperty("frameworkVersion", (readJson("framework/framework.json")?.asJsonObject?.str("version")).orEmpty().ifEmpty { "1.0.0" })
        val packages = meta.getAsJsonArray("packages")
        if (packages != null && packages.size() > 0) {
            info.add("packages", JsonArray().apply {
                packages.forEach { element ->
                    val pack = element.asJsonObject.deepCopy()
                    val packName = pack.str("name")
                    val zip = buildZip("$appId-$version-$packName.zip", File(dir, "packages/$packName"), password)
                    pack.addProperty("filename", "$packName.zip")
                    pack.addProperty("fileUrl", "$url/files/${zip.name}")
                    pack.addProperty("fileMd5", md5(zip))
                    add(pack)
                }
            })
            info.addProperty("fileMd5", meta.str("fileMd5").ifEmpty { md5(("$appId-$version").toByteArray()) })
        } else {
            val zip = buildZip("$appId-$version.zip", File(dir, "files"), password)
            info.addProperty("url", "$url/files/${zip.name}")
            info.addProperty("fileMd5", meta.str("fileMd5").ifEmpty { md5(zip) })
        }
        return info
    }

    private fun appletInfo(exchange: HttpExchange, body: JsonObject): Any {
        val appId = body.str("appId")
        checkSign(exchange, body, "appId=$appId", "confList=" + sortedConfList(body.getAsJsonArray("confList")))
        return describe(appId, body.getAsJsonArray("confList"))
    }

    private fun batchInfo(exchange: HttpExchange, body: JsonObject): Any {
        val reqList = body.getAsJsonArray("reqList") ?: JsonArray()
        val items = JsonArray().apply {
            reqList.sortedBy { it.asJsonObject.str("appId") }.forEach { item ->
                add(JsonObject().apply {
                    addProperty("appId", item.asJsonObject.str("appId"))
                    add("confList", JsonParser.parseString(sortedConfList(item.asJsonObject.getAsJsonArray("confList"))))
                })
            }
        }
        checkSign(exchange, body, "reqList=" + gson.toJson(items))
        return reqList.mapNotNull { item ->
            val appId = item.asJsonObject.str("appId")
            if (appletMeta(appId) == null) null else describe(appId, item.asJsonObject.getAsJsonArray("confList"))
        }
    }

    private fun appletIds(): List<String> = File(root, "applets").listFiles()?.filter { File(it, "applet.json").isFile }?.map { it.name }?.sorted().orEmpty()

    private fun search(text: String): Any {
        val found = appletIds().mapNotNull { id ->
            val meta = appletMeta(id) ?: return@mapNotNull null
            val hit = text.isNotBlank() && listOf("name", "description").any { meta.str(it).contains(text, ignoreCase = true) }
            if (!hit) null else JsonObject().apply {
                addProperty("appId", id)
                addProperty("name", meta.str("name"))
                addProperty("logo", meta.str("icon"))
                addProperty("description", meta.str("description"))
                addProperty("organName", meta.str("groupName"))
            }
        }
        return JsonObject().apply {
            add("list", gson.toJsonTree(found))
            addProperty("total", found.size)
        }
    }

    private fun parseQrCode(qrCode: String): Any {
        val id = appletIds().firstOrNull { id -> appletMeta(id)?.getAsJsonArray("qrCodes")?.any { it.asString == qrCode } == true }
            ?: throw Fail(404, "QRCODE_NOT_FOUND", "no applet for this qr code")
        val meta = appletMeta(id)!!
        return JsonObject().apply {
            addProperty("appId", id)
            addProperty("type", "release")
            addProperty("sequence", meta.get("sequence")?.asInt ?: 0)
        }
    }

    /**
     * The launch link of a QR code: its start info, encrypted for the licensed SDK (AES keyed by
     * the md5 of the secret), in the "info" parameter.
     */
    private fun qrCodeLink(exchange: HttpExchange, infoId: String, query: Map<String, String>): Any {
        val expected = sign("SM", "infoid=$infoId", "timestamp=${query["timestamp"]}", "uuid=${query["uuid"]}")
        if (!expected.equals(query["sign"], ignoreCase = true)) throw Fail(403, "SIGN_INVALID", "signature does not match")
        val startInfo = readJson("qrcodes/${safe(infoId)}.json") ?: throw Fail(404, "QRCODE_NOT_FOUND", "no qr code $infoId")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(md5(sdkSecret.toByteArray()).toByteArray().copyOf(16), "AES"))
        val info = Base64.getEncoder().encodeToString(cipher.doFinal(gson.toJson(startInfo).toByteArray(Charsets.UTF_8)))
        return JsonObject().apply { addProperty("url", "$url/mop/qrcode?info=" + URLEncoder.encode(info, "UTF-8")) }
    }

    private fun report(exchange: HttpExchange, body: JsonObject): Any? {
        checkSign(exchange, body)
        body.getAsJsonArray("events")?.forEach { reportedEvents.add(it.asJsonObject) }
        return null
    }

    private fun versionList(exchange: HttpExchange, body: JsonObject): Any {
        val appId = body.str("appId")
        checkSign(exchange, body, "appId=$appId")
        val meta = appletMeta(appId) ?: throw Fail(404, "FS_APP_ID_NOT_FOUND", "applet $appId does not exist in this store")
        return listOfNotNull(meta, meta.getAsJsonObject("gray")).map {
            JsonObject().apply { addProperty("version", it.str("version")); addProperty("sequence", it.get("sequence")?.asInt ?: 0) }
        }
    }

    private fun managedApplets(exchange: HttpExchange, body: JsonObject): Any {
        checkSign(exchange, body, "appId=${body.str("appId")}")
        val userId = body.getAsJsonArray("basicInfo")?.firstOrNull { it.asJsonObject.str("key") == "userId" }?.asJsonObject?.str("value")
        return appletIds().filter { id -> appletMeta(id)?.getAsJsonArray("managers")?.any { it.asString == userId } == true }
            .map { id -> JsonObject().apply { addProperty("appId", id); addProperty("name", appletMeta(id)?.str("name")) } }
    }

    private fun defaultReportConfig() = JsonObject().apply {
        addProperty("reportable", true)
        addProperty("reportCountThreshold", 100)
        addProperty("reportInterval", 3600 * 12)
        addProperty("reportMsgSizeThreshold", 10)
        add("reportMsgTypes", JsonArray().apply { add("applet_start") })
    }

    /**
     * Zips the files of [dir] (entries relative to it), encrypted with the md5 of [passwordSource];
     * built once per name.
     */
    private fun buildZip(name: String, dir: File, passwordSource: String): File = synchronized(builtZips) {
        builtZips[name]?.let { return it }
        if (!dir.isDirectory) throw Fail(404, "FILES_NOT_FOUND", "no files for $name")
        val target = File(zipDir, name)
        target.delete()
        val password = md5(passwordSource.toByteArray())
        val params = ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.ZIP_STANDARD
            isIncludeRootFolder = false
        }
        ZipFile(target, password.toCharArray()).use { it.addFolder(dir, params) }
        builtZips[name] = target
        target
    }

    private fun readJson(relative: String): JsonElement? {
        val file = File(root, relative)
        return if (file.isFile) JsonParser.parseString(file.readText()) else null
    }

    private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun md5(file: File) = md5(file.readBytes())

    private fun md5(bytes: ByteArray) = Hex.toHexString(MessageDigest.getInstance("MD5").digest(bytes))

    private fun error(code: String, message: String) = JsonObject().apply {
        addProperty("errcode", code)
        addProperty("error", message)
    }

    private fun reply(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = gson.toJson(json).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }.orEmpty()
}
