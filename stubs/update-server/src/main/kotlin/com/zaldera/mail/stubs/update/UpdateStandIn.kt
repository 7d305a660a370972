/*
 * Stand-in for 1B Mail's update server (the maker's download site), which can't be reached from
 * here. A small local HTTP server (JDK com.sun.net.httpserver):
 *   GET /mail/updates/stable.json  the update feed: a given feed file served as it is (--feed), or
 *                                  else a feed built at start: a release payload for --version
 *                                  listing every file of --files (kind = file extension, sha256,
 *                                  size), in the signed envelope the app reads, signed with an
 *                                  Ed25519 key made at start under the key id the app trusts ("u1");
 *   GET /mail/files/<name>         the files of --files.
 * The maker's signing key is not here, so the app's signature check refuses this feed
 * (BAD_SIGNATURE): that is the right result.
 * Run: mvn -q -f stubs/update-server/pom.xml compile exec:java
 *        [-Dexec.args="--port 9420 --version 0.1.8 --files DIR --feed FILE"]
 * and start the app with -Donebmail.updateFeed=http://127.0.0.1:9420/mail/updates/stable.json
 */
package com.zaldera.mail.stubs.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.Executors
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class UpdateStandIn(
    private val port: Int = 0,
    /** The version the built feed offers. */
    private val version: String = "0.1.8",
    /** Installer files to list in the built feed and serve. */
    private val files: Path? = null,
    /** A ready feed file to serve instead of building one. */
    private val feed: Path? = null,
) : AutoCloseable {

    private lateinit var server: HttpServer
    private lateinit var feedBytes: ByteArray

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val feedUrl: String get() = "$baseUrl/mail/updates/stable.json"

    fun start(): UpdateStandIn {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        feedBytes = feed?.let { Files.readAllBytes(it) } ?: buildFeed()
        server.createContext("/mail/updates/stable.json") { ex ->
            handle(ex) { send(ex, 200, "application/json", feedBytes) }
        }
        server.createContext("/mail/files/") { ex -> handle(ex) { file(ex) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    /** The release payload, signed over "1BMAIL-UPDATE1\n" + payload bytes, in the feed envelope. */
    private fun buildFeed(): ByteArray {
        val listed = files?.let { dir -> Files.list(dir).use { s -> s.filter(Files::isRegularFile).sorted().toList() } }.orEmpty()
        val payload = buildJsonObject {
            put("format", "1")
            put("app", "com.zaldera.mail")
            put("version", version)
            put("channel", "stable")
            put("released", LocalDate.now().toString())
            putJsonObject("notes") { put("en", "1B Mail $version (update server stand-in).") }
            putJsonObject("downloads") {
                for (f in listed) {
                    putJsonObject(f.fileName.toString().substringAfterLast('.')) {
                        put("url", "../files/${f.fileName}")
                        put("sha256", sha256(f))
                        put("size", Files.size(f))
                    }
                }
            }
        }.toString().toByteArray(Charsets.UTF_8)
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val signature = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update("1BMAIL-UPDATE1\n".toByteArray(Charsets.UTF_8) + payload)
            sign()
        }
        val b64 = Base64.getEncoder()
        return buildJsonObject {
            put("format", "1")
            put("key", "u1")
            put("payload", b64.encodeToString(payload))
            put("signature", b64.encodeToString(signature))
        }.toString().toByteArray(Charsets.UTF_8)
    }

    private fun file(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/mail/files/")
        val f = files?.resolve(name)?.normalize()?.takeIf { it.parent == files.normalize() && Files.isRegularFile(it) }
            ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f))
    }

    private fun handle(ex: HttpExchange, block: () -> Unit) {
        try {
            System.err.println("update stand-in: ${ex.requestMethod} ${ex.requestURI.path}")
            block()
        } catch (e: Exception) {
            System.err.println("update stand-in: ${ex.requestURI.path}: $e")
            runCatching { send(ex, 500, "text/plain", "server error".toByteArray()) }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun sha256(f: Path): String =
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)).joinToString("") { "%02x".format(it) }
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = UpdateStandIn(
        port = arg("--port")?.toInt() ?: 9420,
        version = arg("--version") ?: "0.1.8",
        files = arg("--files")?.let { Path.of(it) },
        feed = arg("--feed")?.let { Path.of(it) },
    ).start()
    println("Update server stand-in on ${server.baseUrl} (feed not signed by the maker). Start 1B Mail with:")
    println("-Donebmail.updateFeed=${server.feedUrl}")
}
