/*
 * Robolectric tests for MainActivity's first-launch privacy dialog, its later launches, and
 * LocalHttpServer on its own. Each flow checks that the WebView loads gameUrl and that a real HTTP
 * request is answered with the matching asset, then destroys the activity or stops the server and
 * expects the port to refuse connections. get() makes those requests and reads the body whatever
 * the status; views() walks a view tree to find the WebView and the dialog's texts.
 */
package com.belreria.mountainsurvival

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

/** MainActivity, its privacy dialog, and the local server that feeds its WebView. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val gameUrl = "http://127.0.0.1:8080/index.html?sys_lang=zh"

    private class Response(val code: Int, val type: String?, val body: ByteArray)

    /**
     * HttpURLConnection's inputStream throws for a status of 400 or above, so error bodies are
     * read from errorStream.
     */
    private fun get(url: String): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return Response(connection.responseCode, connection.contentType, stream.use { it.readBytes() }).also {
            connection.disconnect()
        }
    }

    /**
     * Yields the view itself, then every descendant depth first.
     */
    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) } else emptySequence()

    private fun webView(controller: ActivityController<MainActivity>) =
        views(controller.get().window.decorView).filterIsInstance<WebView>().single()

    /**
     * Only a refused connection passes; any answer, even an error status, fails.
     */
    private fun assertServerStopped() {
        try {
            get(gameUrl)
            throw AssertionError("the server still answers")
        } catch (expected: ConnectException) {
        }
    }

    @Test
    fun agreeInPrivacyDialogStartsServerAndLoadsGamePage() {
        // No agreement is stored yet, so setup() shows the privacy dialog.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val decor = dialog.window!!.decorView

        val texts = views(decor).filterIsInstance<TextView>().toList()
        // The policy body is the one TextView holding spanned text; its first clickable span must
        // start an ACTION_VIEW intent.
        val body = texts.single { it.text is Spanned }
        val links = (body.text as Spanned).getSpans(0, body.text.length, ClickableSpan::class.java)
        assertTrue(links.isNotEmpty())
        links[0].onClick(body)
        val view = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://docs.example/privacy-policy", view.dataString)

        // Agreeing stores privacy_agreed in ms_privacy_prefs and loads the game page.
        texts.single { it.text.toString() == "同意" }.performClick()
        assertTrue(app.getSharedPreferences("ms_privacy_prefs", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false))
        assertEquals(gameUrl, shadowOf(webView(controller)).lastLoadedUrl)

        val page = get(gameUrl)
        assertEquals(200, page.code)
        assertTrue(page.type!!.startsWith("text/html"))
        assertArrayEquals(app.assets.open("index.html").use { it.readBytes() }, page.body)

        controller.destroy()
        assertServerStopped()
    }

    @Test
    fun laterStartGoesStraightToGame() {
        // commit() writes synchronously, so the flag is stored before the activity reads it.
        app.getSharedPreferences("ms_privacy_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_agreed", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(gameUrl, shadowOf(webView(controller)).lastLoadedUrl)
        assertEquals(200, get(gameUrl).code)
        controller.destroy()
        assertServerStopped()
    }

    @Test
    fun serverAnswersAssetsByPathWithTheirTypeAnd404ForMissingFiles() {
        // Built directly on port 8080, the port gameUrl uses.
        val server = LocalHttpServer(app.assets, 8080)
        server.start()
        try {
            // The query string plays no part in picking the asset.
            val events = get("http://127.0.0.1:8080/events.json?lang=zh")
            assertEquals(200, events.code)
            assertTrue(events.type!!.startsWith("application/json"))
            assertArrayEquals(app.assets.open("events.json").use { it.readBytes() }, events.body)
            assertEquals(404, get("http://127.0.0.1:8080/missing.js").code)
        } finally {
            server.stop()
        }
        assertServerStopped()
    }
}
