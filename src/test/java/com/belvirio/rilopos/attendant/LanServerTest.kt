/*
 * Exercises LanServer over real sockets through the Till helper; each test gets a fresh server on
 * a free local port, started with Till.KEY, and checks the status codes and JSON it answers. The
 * tests pin down the protocol: state posts register a till and return its pending commands until
 * they are acknowledged, and wait posts park until a command arrives. Requests are refused in
 * distinct ways for a wrong path, length, signature, body or till count. Queue limits and swapping
 * the key on a second start are checked directly.
 */
package com.belvirio.rilopos.attendant

import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LanServerTest {
    /**
     * Binding port 0 and closing the socket yields a port that is free right now; JUnit builds a
     * new instance per test, so every test has its own port and server.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = LanServer(port).apply { start(Till.KEY) }

    private fun state(body: String, key: String = Till.KEY) = Till.post(port, "/v1/state", body, key)
    private fun commandIds(reply: Pair<Int, String>) =
        JSONObject(reply.second).getJSONArray("commands").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    @Test fun `a till's state is registered and its commands ride back until acked`() {
        server.queue("till-1", JSONObject().put("id", "c1").put("op", "print"))
        val first = state("""{"pos_id":"till-1","total":5}""")
        assertEquals(200, first.first)
        assertEquals(listOf("c1"), commandIds(first))
        // A second state post without acks gets c1 again; only the acks list in the last post
        // clears it.
        assertEquals(listOf("c1"), commandIds(state("""{"pos_id":"till-1","total":5}""")))
        val till = server.snapshot().getJSONObject("till-1")
        assertEquals(5, till.getInt("total"))
        assertTrue(till.has("seen_ms"))
        assertEquals(listOf<String>(), commandIds(state("""{"pos_id":"till-1","acks":["c1"]}""")))
    }

    @Test fun `a parked wait is answered as soon as a command is queued`() {
        var reply: Pair<Int, String>? = null
        val t = Thread { reply = Till.post(port, "/v1/wait", """{"pos_id":"till-2"}""") }.apply { start() }
        // The sleep lets the wait reach the server before the command is queued; the 5 second
        // bound shows that the queued command ended the wait, not WAIT_MS running out.
        Thread.sleep(500)
        val queued = System.currentTimeMillis()
        server.queue("till-2", JSONObject().put("id", "c9"))
        t.join(LanServer.WAIT_MS)
        assertTrue(System.currentTimeMillis() - queued < 5000)
        assertEquals(listOf("c9"), commandIds(reply!!))
    }

    @Test fun `anything but a POST to v1 state or wait is 404`() {
        assertEquals(404, Till.raw(port, "GET /v1/state HTTP/1.1").first)
        assertEquals(404, Till.raw(port, "POST /v1/other HTTP/1.1\r\nContent-Length: 0").first)
    }

    @Test fun `a missing, non-numeric or oversized Content-Length is 413`() {
        assertEquals(413, Till.raw(port, "POST /v1/state HTTP/1.1").first)
        assertEquals(413, Till.raw(port, "POST /v1/state HTTP/1.1\r\nContent-Length: ten").first)
        assertEquals(413, Till.raw(port, "POST /v1/state HTTP/1.1\r\nContent-Length: 262145").first)
    }

    @Test fun `a bad or missing signature, a stale timestamp or no key is 401`() {
        val body = """{"pos_id":"till-1"}"""
        assertEquals(401, state(body, key = "other").first)
        assertEquals(401, Till.post(port, "/v1/state", body, sig = null).first)
        // A timestamp 61 seconds in the past is expected to count as stale.
        val stale = System.currentTimeMillis() - 61_000
        assertEquals(401, Till.post(port, "/v1/state", body, ts = stale).first)
        val unkeyed = ServerSocket(0).use { it.localPort }
        LanServer(unkeyed).start("")
        val reply = Till.post(unkeyed, "/v1/state", body)
        assertEquals(401, reply.first)
        assertEquals("bad_signature", JSONObject(reply.second).getString("reason"))
        // None of the rejected posts may have registered till-1.
        assertFalse(server.snapshot().has("till-1"))
    }

    @Test fun `a body that is not JSON or a bad pos_id is 400`() {
        assertEquals(400, state("not json").first)
        assertEquals(400, state("""{"pos_id":""}""").first)
        // A pos_id of 65 characters is refused.
        assertEquals(400, state("""{"pos_id":"${"x".repeat(65)}"}""").first)
    }

    @Test fun `the 65th new till is refused while a registered one still gets 200`() {
        // The first 64 distinct tills fill the table; the 65th gets 429, while till-7, already
        // known, is still accepted.
        for (i in 1..64) assertEquals(200, state("""{"pos_id":"till-$i"}""").first)
        assertEquals(429, state("""{"pos_id":"till-65"}""").first)
        assertEquals(200, state("""{"pos_id":"till-7"}""").first)
    }

    @Test fun `queue keeps one command per id and the newest 20`() {
        server.queue("till-1", JSONObject().put("id", "c0"))
        server.queue("till-1", JSONObject().put("id", "c0"))
        assertEquals(listOf("c0"), commandIds(state("""{"pos_id":"till-1"}""")))
        for (i in 1..25) server.queue("till-1", JSONObject().put("id", "c$i"))
        // c0 was never acked, so the queue held c0 through c25, 26 commands in all; keeping the
        // newest 20 drops c0 through c5.
        assertEquals((6..25).map { "c$it" }, commandIds(state("""{"pos_id":"till-1"}""")))
    }

    @Test fun `start again swaps the key and a taken port is a BindException`() {
        assertTrue(server.start("new-key").getBoolean("ok"))
        assertEquals(401, state("""{"pos_id":"till-1"}""").first)
        assertEquals(200, state("""{"pos_id":"till-1"}""", key = "new-key").first)
        val taken = LanServer(port).start(Till.KEY)
        assertFalse(taken.getBoolean("ok"))
        assertEquals("BindException", taken.getString("error"))
    }
}
