/*
 * Runs one of several numbered jobs for MainActivity as a Runnable, chosen by action. Job 0 hands
 * job 1 to a new thread, and job 1 refreshes the cached index page from the network. Jobs 2 to 4
 * open system settings screens, and any other value asks the loaded page to sync.
 */
package app.widget

import android.content.Intent
import android.net.Uri
import com.talvivia.kintai.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class ActionTask(
    private val activity: MainActivity,
    private val action: Int
) : Runnable {
    // action: 0=起動預約 1=背景拉首頁 2..4=開系統設定頁 else=JS sync
    override fun run() {
        when (action) {
            0 -> {
                // Posted callers run this on the main thread, so the download is moved to its own
                // thread, since Android does not allow network calls on the main thread.
                Thread(ActionTask(activity, 1)).start()
            }

            1 -> {
                try {
                    val connection = URL("https://app.example/index.html").openConnection() as HttpURLConnection
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    try {
                        // Any status other than 200 leaves the existing cached file as it was.
                        if (connection.responseCode == 200) {
                            val html = connection.inputStream.use { it.readBytes() }
                            val text = String(html, Charsets.UTF_8)
                            // 只有確認是完整的頁面才存下來
                            if ("<html" in text && "</html>" in text) {
                                // The page is written to a temp file first and then renamed, so
                                // indexFile is swapped in whole rather than written in place.
                                val tmp = File(activity.filesDir, "index.html.tmp")
                                FileOutputStream(tmp).use { it.write(html) }
                                tmp.renameTo(activity.indexFile.value as File)
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }
                } catch (e: Exception) {
                }
            }

            2 -> {
                // The package data narrows the screen to this app; when starting it throws, the
                // catch retries with the plain action.
                val intent = Intent("android.settings.USAGE_ACCESS_SETTINGS")
                    .setData(Uri.parse("package:" + activity.packageName))
                try {
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    try {
                        activity.startActivity(Intent("android.settings.USAGE_ACCESS_SETTINGS"))
                    } catch (e1: Exception) {
                    }
                }
            }

            3 -> {
                try {
                    activity.startActivity(
                        Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + activity.packageName)
                        )
                    )
                } catch (e: Exception) {
                }
            }

            4 -> {
                try {
                    activity.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
                } catch (e: Exception) {
                }
            }

            else -> activity.webView.evaluateJavascript(
                "window.sync && sync();", null
            )
        }
    }
}
