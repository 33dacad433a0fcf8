package com.belvirio.rilopos.attendant

import java.io.BufferedInputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local control server — dependency-free raw-socket HTTP/1.1 (no
 * framework). Tills POST signed state to it and it answers with any
 * queued commands.
 *
 *   POST /v1/state   till state in, pending commands out.
 *   POST /v1/wait    long-poll for pending commands.
 *
 * Both are authenticated with HMAC-SHA256 over "${client_ts}\n${body}"
 * using the shared key, replay-windowed and body size-capped.
 */
class LanServer(private val port: Int = 8790) {

    private var server: ServerSocket? = null
    @Volatile private var key: String = ""
    /**
     * Each parked /v1/wait holds one of these threads for up to WAIT_MS.
     */
    private val pool = Executors.newFixedThreadPool(96)

    // ── till registry ─────────────────────────────────────────────
    // Last posted state per till, plus `seen_ms` (age of the last
    // round-trip) in the snapshot. LAN liveness = "till polled recently".
    private val tills = ConcurrentHashMap<String, Pair<JSONObject, Long>>()
    // Per-till command queue. Command = JSONObject{id,…};
    // kept until the till acks its id (retransmits until delivered).
    // De-duped by id and capped so a flood can't grow it unbounded.
    private val queue = ConcurrentHashMap<String, MutableList<JSONObject>>()
    // Per-till wakeup: a queued command resolves the till's long-poll
    // immediately instead of waiting out the hold interval.
    private val signals = ConcurrentHashMap<String, Object>()
    private fun signal(posId: String) = signals.getOrPut(posId) { Object() }

    @Synchronized
    fun start(k: String): JSONObject {
        key = k
        val url = privateIpv4()?.let { "http://$it:$port" }
        // Calling start() again only swaps the key and keeps the bound socket.
        if (server == null) {
            try {
                val s = ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"))
                server = s
                Thread { acceptLoop(s) }.apply { isDaemon = true }.start()
            } catch (e: Exception) {
                return JSONObject().put("ok", false).put("url", url ?: JSONObject.NULL)
                    .put("error", e.javaClass.simpleName)
            }
        }
        return JSONObject().put("ok", true).put("url", url ?: JSONObject.NULL)
    }

    /** The registry snapshot: { posId: {…till fields…, seen_ms} }. */
    fun snapshot(): JSONObject {
        val out = JSONObject()
        val now = System.currentTimeMillis()
        for ((id, e) in tills) {
            // The toString round-trip copies the stored state, so adding seen_ms never changes it.
            // A post 1500 ms ago gives seen_ms 1500.
            out.put(id, JSONObject(e.first.toString()).put("seen_ms", now - e.second))
        }
        return out
    }

    /** Queue a command for a till (de-duped by id, bounded) and wake
     *  any long-poll already parked for it. */
    fun queue(posId: String, cmd: JSONObject) {
        val l = queue.getOrPut(posId) { mutableListOf() }
        synchronized(l) {
            if (l.none { it.optString("id") == cmd.optString("id") }) l.add(cmd)
            // Drops the oldest entries first. De-duping only checks ids still held, so an id that
            // was acked and removed can be queued again.
            while (l.size > 20) l.removeAt(0) // safety cap
        }
        val s = signal(posId)
        synchronized(s) { s.notifyAll() }
    }

    // Drop acked commands; return what's still pending.
    // Holding the list's lock also serializes it against queue()'s add.
    private fun pending(posId: String, acks: Set<String>): List<JSONObject> {
        val l = queue.getOrPut(posId) { mutableListOf() }
        synchronized(l) {
            l.removeAll { it.optString("id") in acks }
            return l.toList()
        }
    }

    private fun acceptLoop(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (e: Exception) { break }
            pool.execute {
                // Any exception drops only this connection, and the socket is always closed.
                try { handle(c) } catch (e: Exception) { /* malformed client can't harm the host */ }
                finally { try { c.close() } catch (_: Exception) {} }
            }
        }
    }

    private fun handle(c: Socket) {
        c.soTimeout = 5000

        val input = BufferedInputStream(c.getInputStream())
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            // The header is capped near 8 KiB. Each byte becomes one char, and EOF closes the
            // socket with no reply.
            if (b < 0 || head.length > 8192) return
            head.append(b.toChar())
        }
        val lines = head.split("\r\n")
        val req = lines.first().split(" ")
        val headers = lines.drop(1).filter { it.contains(':') }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val path = req.getOrNull(1)
        if (req.getOrNull(0) != "POST" ||
            (path != "/v1/state" && path != "/v1/wait")) {
            return reply(c, 404, JSONObject().put("ok", false))
        }

        val len = headers["content-length"]?.toIntOrNull() ?: -1
        // A missing or non-numeric Content-Length becomes -1 and gets 413, the same as a body over
        // 256 KiB.
        if (len !in 0..262144) return reply(c, 413, JSONObject().put("ok", false))
        val body = ByteArray(len)
        var got = 0
        while (got < len) {
            val n = input.read(body, got, len - got)
            // The connection closes with no reply when the stream ends early. Each read is bounded
            // by the 5 s socket timeout.
            if (n < 0) return
            got += n
        }
        val rawBody = String(body, Charsets.UTF_8)

        if (!verify(headers["x-rilo-ts"], headers["x-rilo-sig"], rawBody))
            return reply(c, 401, JSONObject().put("ok", false).put("reason", "bad_signature"))

        val state = try { JSONObject(rawBody) } catch (e: Exception) {
            return reply(c, 400, JSONObject().put("ok", false))
        }
        val posId = state.optString("pos_id")
        if (posId.isEmpty() || posId.length > 64) return reply(c, 400, JSONObject().put("ok", false))
        // cap the registry against a hostile LAN filling memory
        if (!tills.containsKey(posId) && tills.size >= 64) return reply(c, 429, JSONObject().put("ok", false))
        // till → attendant: retire acked commands by id
        val acks = state.optJSONArray("acks")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.toSet()
        } ?: emptySet()

        if (path == "/v1/wait") {
            // Long-poll: hold until something is queued for this till
            // (then answer with the whole pending list), or the hold
            // deadline of WAIT_MS passes.
            val s = signal(posId)
            val deadline = System.currentTimeMillis() + WAIT_MS
            var cmds = pending(posId, acks)
            while (cmds.isEmpty()) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                // The loop re-reads pending after each wake, so a spurious or unrelated wakeup
                // just waits out the time left. Pending is checked again under the lock that queue()
                // notifies with, so a command queued since the last check is not missed.
                synchronized(s) { if (pending(posId, acks).isEmpty()) s.wait(left) }
                cmds = pending(posId, acks)
            }
            return reply(c, 200, JSONObject().put("ok", true).put("commands", JSONArray(cmds)))
        }

        // Only /v1/state adds to the registry, so a till that only long-polls never appears in
        // snapshot().
        tills[posId] = Pair(state, System.currentTimeMillis()) // refresh registry
        // …→ till: pending (un-acked) commands ride back with the state,
        // so a plain /v1/state poll still delivers them.
        return reply(c, 200, JSONObject().put("ok", true).put("commands", JSONArray(pending(posId, acks))))
    }

    // "${ts}\n${body}" HMAC-SHA256 (lowercase hex) + ±60s replay window.
    private fun verify(ts: String?, sig: String?, body: String): Boolean {
        val t = ts?.toLongOrNull() ?: return false
        // Until start() sets a non-empty key, every request is rejected with 401.
        if (key.isEmpty() || sig == null) return false
        // Both values are epoch milliseconds, so clocks may differ by up to 60 000 ms either way.
        if (abs(System.currentTimeMillis() - t) > 60_000) return false
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The signed text uses the parsed Long, not the raw header, so the till must send the
        // timestamp as plain decimal. "0123" or "+123" would sign differently.
        val hex = mac.doFinal("$t\n$body".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // MessageDigest.isEqual takes the same time wherever the bytes differ. The signature must
        // be lowercase hex to match, so an uppercase digest is rejected.
        return MessageDigest.isEqual(hex.toByteArray(), sig.toByteArray())
    }

    private fun reply(c: Socket, status: Int, json: JSONObject) {
        val b = json.toString().toByteArray(Charsets.UTF_8)
        val text = if (status == 200) "OK" else "Error"
        val head = "HTTP/1.1 $status $text\r\nContent-Type: application/json\r\n" +
            "Cache-Control: no-store\r\nConnection: close\r\n" +
            "Content-Length: ${b.size}\r\n\r\n"
        val out = c.getOutputStream()
        out.write(head.toByteArray())
        out.write(b)
        out.flush()
    }

    companion object {
        /** First RFC1918 IPv4 address of an up, non-loopback interface. */
        fun privateIpv4(): String? {
            val nics = NetworkInterface.getNetworkInterfaces()
            for (nic in nics) {
                if (!nic.isUp || nic.isLoopback) continue
                for (addr in nic.inetAddresses) {
                    if (addr !is Inet4Address) continue
                    val ip = addr.hostAddress ?: continue
                    val oct = ip.split(".").mapNotNull { it.toIntOrNull() }
                    if (oct.size != 4) continue
                    val private = when {
                        oct[0] == 10 -> true
                        oct[0] == 172 && oct[1] in 16..31 -> true
                        oct[0] == 192 && oct[1] == 168 -> true
                        else -> false
                    }
                    if (private) return ip
                }
            }
            return null
        }
        // long-poll hold for /v1/wait.
        const val WAIT_MS = 20_000L
    }
}
