/*
 * Starts MainActivity under Robolectric with app.example and attendance.example routed to local
 * servers, and prints the URL its WebView loaded and the NativeHost object. It then waits out the
 * start-up refresh and prints what the WebView client serves for index.html.
 */
package com.talvivia.kintai

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.AppPageServer
import stubs.AttendanceServer
import stubs.ExampleHosts
import java.util.concurrent.TimeUnit

/** The README's start command: MainActivity in Robolectric, with the stand-in servers from stubs/. */
@RunWith(RobolectricTestRunner::class)
class StartMain {
    @Test
    fun start() {
        val page = AppPageServer("<!DOCTYPE html><html><body>勤怠 (app page server)</body></html>")
        val attendance = AttendanceServer()
        // The routes must exist before the activity starts, because its start-up refresh fetches
        // from these hosts.
        ExampleHosts.route("app.example", page.port())
        ExampleHosts.route("attendance.example", attendance.port())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        println("MainActivity loaded ${web.lastLoadedUrl} with NativeHost = ${web.getJavascriptInterface("NativeHost")}")
        // Runs the main looper for three seconds, then joins the worker threads it started, so the
        // refresh is over before the page is requested.
        joinThreadsStartedBy { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS) }
        val served = web.webViewClient.shouldInterceptRequest(activity.webView, request("https://app.example/index.html"))
        println("After the start-up refresh, https://app.example/ serves: " + served!!.data.readBytes().toString(Charsets.UTF_8))
        page.stop()
        attendance.stop()
    }
}
