/*
 * Builds the attendant's screen in code and wires three buttons to one process-wide LanServer.
 * Start starts the server with the typed key, and Refresh shows its snapshot of tills. Queue
 * parses the typed command as JSON and queues it for the typed pos_id. Every action writes its
 * result, or the parse error, as text into the last view.
 */
package com.belvirio.rilopos.attendant

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONException
import org.json.JSONObject

/**
 * The attendant's screen, its views built in code: start the LAN server
 * with the shared key, see the tills, queue a command for one of them.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = EditText(this).apply { hint = "key" }
        val start = Button(this).apply { text = "Start" }
        val refresh = Button(this).apply { text = "Refresh" }
        val posId = EditText(this).apply { hint = "pos_id" }
        val cmd = EditText(this).apply { hint = "command" }
        val queue = Button(this).apply { text = "Queue" }
        val out = TextView(this)

        start.setOnClickListener { out.text = server.start(key.text.toString()).toString() }
        refresh.setOnClickListener { out.text = server.snapshot().toString() }
        queue.setOnClickListener {
            // A command that isn't JSON shows the parse error.
            out.text = try {
                // Parsing comes first, so queue is only ever called with a valid object; also
                // hands that same object back, so the screen echoes exactly what was queued.
                JSONObject(cmd.text.toString()).also { server.queue(posId.text.toString(), it) }.toString()
            } catch (e: JSONException) {
                e.toString()
            }
        }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The order matters to MainActivityTest, which takes the last child as the output
            // view.
            listOf(key, start, refresh, posId, cmd, queue, out).forEach { addView(it) }
        })
    }

    companion object {
        // One server for the process, so a recreated activity does not bind the port twice.
        val server = LanServer()
    }
}
