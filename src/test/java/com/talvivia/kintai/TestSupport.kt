package com.talvivia.kintai

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.view.View
import android.view.ViewGroup
import app.widget.AppBridge
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The NativeHost object of a MainActivity started as the launcher starts it. */
fun startBridge(): AppBridge {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return shadowOf(activity.webView).getJavascriptInterface("NativeHost") as AppBridge
}

fun Context.widgetPrefs() = getSharedPreferences("widget", 0)

/** Buttons JSON for the ids, each named 名<id> and red, with rules (e.g. an "apps" field) added to every one. */
fun buttons(vararg ids: String, rules: String = "") =
    ids.joinToString(",", "[", "]") { """{"id":"$it","name":"名$it","color":"#FF0000"$rules}""" }

fun waitFor(what: String, condition: () -> Boolean) {
    repeat(200) {
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

/** Every view below root with the given id, in layout order. */
fun View.all(id: Int): List<View> {
    val found = mutableListOf<View>()
    if (this.id == id) found.add(this)
    if (this is ViewGroup) for (i in 0 until childCount) found.addAll(getChildAt(i).all(id))
    return found
}

/** Runs block, then waits for the worker threads it started, and theirs, to end; a thread seen once is joined even if it has already ended. */
fun joinThreadsStartedBy(block: () -> Unit) {
    val before = Thread.getAllStackTraces().keys
    block()
    val joined = mutableSetOf<Thread>()
    while (true) {
        val started = (Thread.getAllStackTraces().keys - before - joined).filter { it.name.startsWith("Thread-") }
        if (started.isEmpty()) return
        started.forEach { it.join(10000) }
        joined.addAll(started)
    }
}

/** Job parameters as the system hands them to a JobService on SDK 35. */
fun jobParameters(id: Int) = android.app.job.JobParameters(
    null, null, id, android.os.PersistableBundle(), android.os.Bundle(), null, 0, false, false, false, null, null, null)

/** A WebView request as the page would make it. */
fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}
