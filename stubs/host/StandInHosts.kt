// Stands in for every outside host the app names: the cabinet API (api.example, api-mirror.example),
// the subscription servers (SubscriptionKey's hosts: <key>/json and <key>/info), the Cloudflare trace
// endpoints (www.cloudflare.com, one.one.one.one, 1.1.1.1), Telegram's and Google's sign-in
// endpoints, and the checkout and Tribute pages. One server on 127.0.0.1: an HTTP CONNECT proxy that
// terminates TLS itself with a certificate for the requested host signed by its own CA. Runs reach it
// through runProperties() (JVM proxy and trust-store settings); the app's code is not changed.
// State lives in memory in Cabinet (Cabinet.kt).
package stubs.host

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class Req(
    val method: String,
    val host: String,
    val target: String,
    val headers: Map<String, String>,
    val body: String,
    /** Address of the client socket that carried this request. */
    val remote: String,
) {
    val path: String = target.substringBefore('?')
    val query: Map<String, String> = form(target.substringAfter('?', ""))

    companion object {
        fun form(raw: String): Map<String, String> = raw.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }
}

class Res(val status: Int, val body: String, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

class StandInHosts(fixedPort: Int = 0, val dir: File = Files.createTempDirectory("stand-in").toFile()) : Closeable {
    private val listener = ServerSocket(fixedPort, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = listener.localPort
    val cabinet = Cabinet(this)
    private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in CA").build()
    private val leaf = HeldCertificate.Builder().signedBy(ca).commonName("stand-in")
        .apply { NAMES.forEach { addSubjectAlternativeName(it) } }.build()
    // The first provider's TLS when the first tunnel opens: under Robolectric that is Conscrypt, beside
    // which SunJSSE fails to start, so a server started before the app still serves the app.
    private val tls by lazy {
        SSLContext.getInstance("TLS").apply {
            init(arrayOf(HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build().keyManager), null, null)
        }
    }
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }

    /** A JKS file trusting only the stand-in's CA, for javax.net.ssl.trustStore. */
    val trustStore: File = File(dir, "stand-in-ca.jks").also { file ->
        val store = KeyStore.getInstance("JKS", "SUN").apply { load(null, null) }
        store.setCertificateEntry("stand-in-ca", ca.certificate)
        file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
    }

    init {
        thread(isDaemon = true, name = "stand-in-accept") {
            while (!listener.isClosed) {
                val socket = try { listener.accept() } catch (_: Exception) { break }
                pool.execute { serve(socket) }
            }
        }
        log("listening on 127.0.0.1:$port, files in $dir")
    }

    /** The JVM settings that send the app's HTTPS through this server and trust its CA. */
    fun runProperties(): Map<String, String> = linkedMapOf(
        "https.proxyHost" to "127.0.0.1", "https.proxyPort" to "$port",
        "http.proxyHost" to "127.0.0.1", "http.proxyPort" to "$port",
        "javax.net.ssl.trustStore" to trustStore.absolutePath,
        "javax.net.ssl.trustStorePassword" to TRUST_PASSWORD,
        "javax.net.ssl.trustStoreType" to "JKS",
    )

    /** Sets runProperties() in this JVM, for tests that start the server themselves. */
    fun useInThisJvm() = apply { runProperties().forEach { (k, v) -> System.setProperty(k, v) } }

    fun log(line: String) {
        println("stand-in: $line")
        synchronized(this) { File(dir, "stand-in.log").appendText(line + "\n") }
    }

    override fun close() { listener.close(); pool.shutdownNow() }

    private fun serve(raw: Socket) = try {
        raw.use {
            raw.soTimeout = 60_000
            val remote = raw.inetAddress.hostAddress
            var input: InputStream = raw.getInputStream()
            var output: OutputStream = raw.getOutputStream()
            var tunnelHost: String? = null
            while (true) {
                val first = input.read()
                if (first < 0) break
                val lines = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toMutableList()
                if (lines.isEmpty()) break
                lines[0] = first.toChar() + lines[0]
                val (method, target) = lines[0].split(' ').let { it[0] to it.getOrElse(1) { "/" } }
                val headers = lines.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                if (method == "CONNECT") {
                    tunnelHost = target.substringBeforeLast(':').trim('[', ']')
                    output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); output.flush()
                    if (!target.endsWith(":80")) { // terminate the tunnelled TLS here, as the requested host
                        val s = tls.socketFactory.createSocket(raw, tunnelHost, raw.port, true) as SSLSocket
                        s.useClientMode = false
                        input = BufferedInputStream(s.inputStream); output = s.outputStream
                    }
                    continue
                }
                val body = String(input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0), Charsets.UTF_8)
                val absolute = target.startsWith("http://") || target.startsWith("https://")
                val host = (headers["host"] ?: if (absolute) target.substringAfter("//").substringBefore('/') else tunnelHost ?: "")
                    .substringBefore(':').lowercase()
                val path = if (absolute) "/" + target.substringAfter("//").substringAfter('/', "") else target
                val res = try { route(Req(method, host, path, headers, body, remote)) } catch (e: Exception) {
                    log("error on $method $host$path: $e"); Res(500, """{"detail":"internal error"}""")
                }
                val bytes = res.body.toByteArray(Charsets.UTF_8)
                val head = StringBuilder("HTTP/1.1 ${res.status} ${if (res.status < 400) "OK" else "Error"}\r\n")
                head.append("Content-Type: ${res.type}\r\nContent-Length: ${bytes.size}\r\n")
                res.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
                output.write(head.append("\r\n").toString().toByteArray(Charsets.UTF_8)); output.write(bytes); output.flush()
                if (headers["connection"].equals("close", true)) break
            }
        }
    } catch (_: Exception) {
    }

    private fun line(input: InputStream): String? {
        val out = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (out.isEmpty()) null else out.toString()
            if (c == '\n'.code) return out.toString().trimEnd('\r')
            out.append(c.toChar())
        }
    }

    private fun route(r: Req): Res = when {
        r.host in API_HOSTS && r.path.startsWith(API_PATH) -> cabinet.api(r, r.path.removePrefix(API_PATH))
        r.host in SUB_HOSTS -> cabinet.subscriptionHost(r)
        r.host in TRACE_HOSTS && r.path == "/cdn-cgi/trace" -> trace(r)
        r.host == "oauth.telegram.org" -> cabinet.telegram(r)
        r.host == "accounts.google.com" || r.path == "/cabinet/auth/oauth/callback" -> cabinet.googlePage(r)
        r.host == "login.example" && r.path == "/.well-known/assetlinks.json" -> Res(200, "[]")
        r.host in PAGE_HOSTS -> Res(200, "<!doctype html><title>Stand-in</title><p>Stand-in page for ${r.host}${r.path}. Payment is not taken here.",
            "text/html; charset=utf-8")
        else -> Res(404, """{"detail":"Not Found"}""")
    }.also { log("${r.remote} ${r.method} ${r.host}${r.target.substringBefore('?')} -> ${it.status}") }

    /** Where each client address is located, for the trace endpoints' loc=; others read "NL". */
    val locations = java.util.concurrent.ConcurrentHashMap(mapOf("127.0.0.1" to "RU"))

    /** Cloudflare's trace format, with the address of the client socket that carried the request. */
    private fun trace(r: Req) = Res(
        200,
        "fl=1f1\nh=${r.host}\nip=${r.remote}\nts=${System.currentTimeMillis() / 1000.0}\nvisit_scheme=https\n" +
            "uag=${r.headers["user-agent"].orEmpty()}\ncolo=AMS\nsliver=none\nhttp=http/1.1\n" +
            "loc=${locations[r.remote] ?: "NL"}\ntls=TLSv1.3\nsni=plaintext\nwarp=off\ngateway=off\nrbi=off\nkex=X25519\n",
        "text/plain",
    )

    companion object {
        const val TRUST_PASSWORD = "stand-in"
        const val API_PATH = "/cabinet/api"
        val API_HOSTS = setOf("api.example", "api-mirror.example")
        val SUB_HOSTS = setOf("primary.example", "cfg.mirror.example", "sub.legacy-a.example", "sub.legacy-b.example", "sub2.legacy-b.example")
        val TRACE_HOSTS = setOf("www.cloudflare.com", "one.one.one.one", "1.1.1.1")
        val PAGE_HOSTS = setOf(
            "checkout.example", "bratevel.com", "vpn.example", "vpn-service.example", "login.example",
            "portal.example", "auth.example", "velaserv.example", "landing.example",
        )
        val NAMES = API_HOSTS + SUB_HOSTS + TRACE_HOSTS + PAGE_HOSTS + setOf("oauth.telegram.org", "accounts.google.com")

        /** The server shared() started in this class loader, if any. */
        var running: StandInHosts? = null
            private set

        /** One server per class loader, started on first use; each call sets its settings in this JVM again. */
        @JvmStatic
        @Synchronized
        fun shared(): StandInHosts = (running ?: StandInHosts().also { running = it }).useInThisJvm()

        /**
         * Starts the server for a run: `[port] [dir]`. Prints the JVM settings the run must use and
         * writes them to <dir>/run.properties.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.getOrElse(1) { "target/stand-in" }).apply { mkdirs() }
            val server = StandInHosts(args.getOrNull(0)?.toInt() ?: 0, dir)
            val props = server.runProperties()
            File(dir, "run.properties").writeText(props.entries.joinToString("") { "${it.key}=${it.value}\n" })
            println(props.entries.joinToString(" ") { "-D${it.key}=${it.value}" })
            Thread.currentThread().join()
        }
    }
}
