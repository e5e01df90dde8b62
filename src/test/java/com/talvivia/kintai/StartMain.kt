package com.talvivia.kintai

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.AppPageServer
import stubs.AttendanceServer
import stubs.ExampleHosts
import java.io.File
import java.util.concurrent.TimeUnit

/** The README's start command: MainActivity in Robolectric, with the stand-in servers from stubs/. */
@RunWith(RobolectricTestRunner::class)
class StartMain {
    @Test
    fun start() {
        val page = AppPageServer("<!DOCTYPE html><html><body>勤怠 (app page server)</body></html>")
        val attendance = AttendanceServer()
        ExampleHosts.route("app.example", page.port())
        ExampleHosts.route("attendance.example", attendance.port())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        println("MainActivity loaded ${web.lastLoadedUrl} with NativeHost = ${web.getJavascriptInterface("NativeHost")}")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val saved = File(activity.filesDir, "index.html")
        for (i in 0 until 100) if (!saved.exists()) Thread.sleep(100)
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://app.example/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val served = web.webViewClient.shouldInterceptRequest(activity.webView, request)
        println("After the start-up refresh, https://app.example/ serves: " + served!!.data.readBytes().toString(Charsets.UTF_8))
        page.stop()
        attendance.stop()
    }
}
