/*
 * Plays a till over plain sockets: post builds an HTTP POST carrying Content-Length, a timestamp
 * header and an HMAC-SHA256 signature over the timestamp and body, and raw sends it and parses the
 * reply.
 */
package com.belvirio.rilopos.attendant

import java.net.Socket
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Test helper: a till on 127.0.0.1 that signs its requests as LanServer.verify() reads them. */
object Till {
    const val KEY = "shop-key"

    fun sign(key: String, ts: Long, body: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal("$ts\n$body".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Sends the request head and body as given; returns (status, response body). */
    fun raw(port: Int, head: String, body: String = ""): Pair<Int, String> =
        Socket("127.0.0.1", port).use { s ->
            s.getOutputStream().write("$head\r\n\r\n$body".toByteArray())
            val text = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            // Reads until the server closes the connection; characters 9 to 11 of "HTTP/1.1 200
            // OK" are the status, and the body follows the first blank line.
            text.substring(9, 12).toInt() to text.substringAfter("\r\n\r\n")
        }

    fun post(
        port: Int, path: String, body: String, key: String = KEY,
        ts: Long = System.currentTimeMillis(), sig: String? = sign(key, ts, body),
    ): Pair<Int, String> {
        // Content-Length counts the body's UTF-8 bytes, not its characters.
        val head = "POST $path HTTP/1.1\r\nContent-Length: ${body.toByteArray().size}\r\nX-Rilo-Ts: $ts"
        return raw(port, head + (sig?.let { "\r\nX-Rilo-Sig: $it" } ?: ""), body)
    }
}
