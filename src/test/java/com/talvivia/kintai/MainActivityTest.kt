package com.talvivia.kintai

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.JsPromptResult
import android.webkit.RenderProcessGoneDetail
import android.widget.EditText
import app.widget.AppBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.served(url: String, method: String = "GET"): String? =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url, method))
            ?.data?.readBytes()?.toString(Charsets.UTF_8)

    @Test
    fun mainScreenLoadsTheAppPageAndServesTheSavedOrBundledIndex() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        assertEquals("https://app.example/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("NativeHost") is AppBridge)

        val bundled = activity.assets.open("www/index.html").readBytes().toString(Charsets.UTF_8)
        assertEquals(bundled, activity.served("https://app.example/"))
        assertEquals(bundled, activity.served("https://app.example/index.html"))
        File(activity.filesDir, "index.html").writeText("<html>saved</html>")
        assertEquals("<html>saved</html>", activity.served("https://app.example/"))
        assertEquals("<html>saved</html>", activity.served("https://app.example/index.html"))

        assertNull(activity.served("https://app.example/api/sync/k"))
        assertNull(activity.served("https://app.example/app.js"))
        assertNull(activity.served("https://app.example/", "POST"))
        assertNull(activity.served("https://other.example/"))
    }

    @Test
    fun pageSyncsAfterAPauseAndWhenANetworkComesUp() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val web = shadowOf(activity.webView)
        assertNull(web.lastEvaluatedJavascript)

        controller.pause().resume()
        assertEquals("window.sync && sync();", web.lastEvaluatedJavascript)

        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val callback = shadowOf(cm).networkCallbacks.single()
        controller.pause()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        controller.resume()
        activity.webView.evaluateJavascript("other", null)
        callback.onAvailable(cm.activeNetwork!!)
        ShadowLooper.idleMainLooper()
        assertEquals("window.sync && sync();", web.lastEvaluatedJavascript)
    }

    @Test
    fun outsideLinksOpenABrowserAndOwnLinksStay() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val client = shadowOf(activity.webView).webViewClient
        val app = shadowOf(activity.application)

        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.example/page")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/", mainFrame = false)))
        assertNull(app.nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://news.example/a")))
        val started = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://news.example/a", started.dataString)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@b.example")))
        assertNull(app.nextStartedActivity)

        app.checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://news.example/")))
        assertEquals("ブラウザが見つかりません", ShadowToast.getTextOfLatestToast())

        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        assertTrue(client.onRenderProcessGone(activity.webView, detail))
        ShadowLooper.idleMainLooper()
        assertNotSame(activity, controller.get())
    }

    /** How a prompt result was answered, e.g. "confirm:Hanako" or "cancel" (Robolectric records a cancel). */
    private class Answer {
        var confirmed = "none"
        val result = JsPromptResult { r -> confirmed = (r as JsPromptResult).stringResult?.let { "confirm:$it" } ?: "confirm" }
        val answer get() = if (Shadow.extract<ShadowJsResult>(result).wasCancelled()) "cancel" else confirmed
    }

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun press(button: Int) {
        latest().getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun dismiss() {
        latest().cancel()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pageDialogsAlwaysAnswerTheirResult() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val web = activity.webView

        var r = Answer()
        assertTrue(chrome.onJsAlert(web, "", "hi", r.result))
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("confirm", r.answer)
        r = Answer()
        chrome.onJsAlert(web, "", "hi", r.result)
        dismiss()
        assertEquals("confirm", r.answer)

        r = Answer()
        chrome.onJsConfirm(web, "", "ok?", r.result)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("confirm", r.answer)
        r = Answer()
        chrome.onJsConfirm(web, "", "ok?", r.result)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("cancel", r.answer)
        r = Answer()
        chrome.onJsConfirm(web, "", "ok?", r.result)
        dismiss()
        assertEquals("cancel", r.answer)

        r = Answer()
        chrome.onJsPrompt(web, "", "name?", "Taro", r.result)
        val input = shadowOf(latest()).view as EditText
        assertEquals("Taro", input.text.toString())
        input.setText("Hanako")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("confirm:Hanako", r.answer)
        r = Answer()
        chrome.onJsPrompt(web, "", "name?", null, r.result)
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("cancel", r.answer)
        r = Answer()
        chrome.onJsPrompt(web, "", "name?", null, r.result)
        dismiss()
        assertEquals("cancel", r.answer)
    }
}
