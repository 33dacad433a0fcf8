/*
 * Drives MainActivity under Robolectric the way an attendant would. It checks the app's title and
 * resource names, then starts the server through the UI, posts a signed till state to port 8790
 * and refreshes. Next it queues a command that a parked wait receives, and it ends by checking
 * that a non-JSON command shows the JSONException text.
 */
package com.belvirio.rilopos.attendant

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app as an attendant uses it, with a till on 127.0.0.1:8790. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test fun `the attendant starts the server, sees a till and queues it a command`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Attendant", activity.title)
        val res = activity.resources
        for ((id, name) in mapOf(
            R.color.ic_launcher_background to "color/ic_launcher_background",
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.mipmap.ic_launcher_foreground to "mipmap/ic_launcher_foreground",
            R.string.app_name to "string/app_name",
            R.style.Theme_Attendant to "style/Theme.Attendant",
            R.xml.network_security to "xml/network_security",
        )) assertEquals("com.belvirio.rilopos.attendant:$name", res.getResourceName(id))

        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val views = (0 until root.childCount).map { root.getChildAt(it) as TextView }
        // Finds a button by its label or an edit field by its hint; the output TextView has
        // neither, so it is taken as the last child.
        fun view(label: String) = views.first { it.text.toString() == label || it.hint?.toString() == label }
        val out = views.last()

        view("key").text = Till.KEY
        view("Start").performClick()
        assertTrue(JSONObject(out.text.toString()).getBoolean("ok"))

        // Signed with Till.KEY, the same key typed into the screen above.
        assertEquals(200, Till.post(8790, "/v1/state", """{"pos_id":"till-1","total":5}""").first)
        view("Refresh").performClick()
        assertTrue(JSONObject(out.text.toString()).getJSONObject("till-1").has("seen_ms"))

        var reply: Pair<Int, String>? = null
        // The wait starts before the click, so the command reaches a parked request; join bounds
        // how long the test waits and makes reply visible on this thread.
        val till = Thread { reply = Till.post(8790, "/v1/wait", """{"pos_id":"till-1"}""") }.apply { start() }
        view("pos_id").text = "till-1"
        view("command").text = """{"id":"c1","op":"print"}"""
        view("Queue").performClick()
        till.join(LanServer.WAIT_MS)
        assertEquals("c1", JSONObject(reply!!.second).getJSONArray("commands").getJSONObject(0).getString("id"))

        view("command").text = "not json"
        view("Queue").performClick()
        assertTrue(out.text.startsWith("org.json.JSONException"))
    }
}
