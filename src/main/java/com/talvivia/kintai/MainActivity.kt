/*
 * Hosts a full-screen WebView that loads the remote app page and exposes AppBridge to its scripts
 * as NativeHost. Three seconds after start it queues ActionTask 0 to refresh the cached index file
 * in the background. While resumed it keeps networkCallback registered with the
 * ConnectivityManager and drops it on pause. After any pause, it asks the page to run its sync
 * function when the activity returns.
 */
package com.talvivia.kintai

import android.annotation.SuppressLint
import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import app.data.LazyIndexFile
import app.widget.ActionTask
import app.widget.ActivityHolder
import app.widget.AppBridge
import app.widget.KintaiChromeClient
import app.widget.MainWebViewClient
import app.widget.NetworkReadyCallback
import app.widget.WindowInsetsPadder

class MainActivity : Activity() {

    lateinit var webView: WebView
    /**
     * This is the target that ActionTask renames the downloaded page onto; it is resolved lazily
     * because filesDir needs the activity's context attached.
     */
    @JvmField
    val indexFile = LazyIndexFile(ActivityHolder(this))
    val networkCallback = NetworkReadyCallback(this)
    /**
     * This flag tracks registration, so the same callback is not registered twice or unregistered
     * when it is absent.
     */
    private var networkCallbackRegistered = false
    /**
     * This is only set in onPause, so the first onResume after onCreate skips the sync call.
     */
    private var needsSync = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; the root's insets are handed to
        // WindowInsetsPadder instead.
        window.setDecorFitsSystemWindows(false)
        val root = FrameLayout(this)
        root.setBackgroundResource(R.color.app_bg)
        root.setOnApplyWindowInsetsListener(WindowInsetsPadder())
        webView = WebView(this)
        webView.setBackgroundResource(R.color.app_bg)
        root.addView(
            webView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(root)

        // 設定WebView
        val settings = webView.settings
        settings.setJavaScriptEnabled(true)
        settings.domStorageEnabled = true
        settings.setSupportZoom(false)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.addJavascriptInterface(AppBridge(this), "NativeHost")
        webView.setWebViewClient(MainWebViewClient(this))
        webView.setWebChromeClient(KintaiChromeClient(this))

        webView.loadUrl("https://app.example/")
        // Runs on the main thread after 3000 ms, which is why action 0 only starts a worker
        // thread.
        webView.postDelayed(
            ActionTask(
                this, 0
            ),
            3000
        )
    }

    override fun onPause() {
        needsSync = true
        webView.onPause()
        webView.pauseTimers()
        if (networkCallbackRegistered) {
            try {
                val cm =
                    getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(networkCallback)
                networkCallbackRegistered = false
            } catch (ignored: Exception) {
            }
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
        if (!networkCallbackRegistered) {
            try {
                val cm =
                    getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.registerDefaultNetworkCallback(networkCallback)
                networkCallbackRegistered = true
            } catch (ignored: Exception) {
            }
        }
        if (needsSync) webView.evaluateJavascript("window.sync && sync();", null)
    }

}
