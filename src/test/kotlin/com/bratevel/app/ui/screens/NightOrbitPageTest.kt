/*
 * The home page itself (assets/night-orbit/index.html) in headless Chromium, with a stand-in
 * RumiAndroid object: it draws the snapshot that orbitSnapshot makes and posts actions in the
 * shape NightOrbit parses when its controls are pressed. Needs /usr/bin/chromium (.ci/run
 * installs Debian's chromium).
 */
package com.bratevel.app.ui.screens

import com.bratevel.app.data.Access
import com.bratevel.app.ui.Connection
import com.bratevel.app.ui.CountryItem
import com.bratevel.app.ui.UiState
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class NightOrbitPageTest {
    @Test
    fun drawsTheSnapshotAndPostsPressedControls() {
        val state = UiState(
            vpn = Connection.CONNECTED, connectedSince = System.currentTimeMillis(), access = Access.ACTIVE, daysLeft = 12,
            accountSignedIn = true, countries = UiState().countries + CountryItem("de", "Франкфурт", "Германия", "DE"),
            country = "de", favoriteCountryIds = setOf("de"),
        )
        // The stand-in records what the page posts; after the page has loaded, the driver pushes the
        // snapshot, reads the main tab, presses the toggle, opens the servers and picks one, then
        // writes the result into the document for --dump-dom.
        val stub = "<script>window.posted=[];window.RumiAndroid={postMessage:function(m){posted.push(JSON.parse(m));}};</script>"
        val driver = """<script>window.addEventListener('load',function(){
            rumiOrbit.update(${orbitSnapshot(state, false, mapOf("de" to 42))});
            var main=document.getElementById('main').innerText;
            document.getElementById('toggle').click();
            document.getElementById('location').click();
            var servers=document.getElementById('servers').innerText;
            document.querySelector('li[data-id="auto"] button').click();
            var out=document.createElement('pre');out.id='result';
            out.textContent=JSON.stringify({main:main,servers:servers,posted:posted});document.body.appendChild(out);});</script>"""
        val page = File("src/main/assets/night-orbit/index.html").readText()
        val dir = Files.createTempDirectory("orbit-page").toFile()
        val file = File(dir, "index.html").apply { writeText(page.replaceFirst("<head>", "<head>$stub").replaceFirst("</body>", "$driver</body>")) }
        val chromium = ProcessBuilder(
            "/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", "--disable-background-networking",
            "--disable-component-update", "--disable-sync", "--user-data-dir=${File(dir, "profile")}", "--dump-dom", file.toURI().toString(),
        ).redirectError(File(dir, "chromium.log")).start()
        val dom = chromium.inputStream.bufferedReader().readText()
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS))
        val found = Regex("<pre id=\"result\">(.*?)</pre>", RegexOption.DOT_MATCHES_ALL).find(dom)?.groupValues?.get(1)
        val result = JSONObject(found!!.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
        val main = result.getString("main")
        assertTrue(main, "Подключено" in main && "Отключить" in main && "Франкфурт, Германия" in main)
        assertTrue(result.getString("servers"), "42 мс" in result.getString("servers") && "Автовыбор" in result.getString("servers"))
        val posted = result.getJSONArray("posted").let { list -> (0 until list.length()).map { list.getJSONObject(it).let { m -> m.getString("action") to m.getString("value") } } }
        assertEquals(
            listOf("ready" to "", "haptic" to "", "toggle" to "", "serverListVisibility" to "true", "tab" to "servers", "selectServer" to "auto"),
            posted,
        )
        dir.deleteRecursively()
    }
}
