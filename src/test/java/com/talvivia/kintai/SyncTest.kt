/*
 * Drives the widget's PUNCH broadcast, FlushJob, AutoJob and MainActivity's start-up refresh
 * against a local attendance server, and checks what reaches the server and what is left in the
 * widget preferences. Records wait in the JSON array stored under pending until a sync succeeds,
 * and pending() reads that array back. Before each test the server is routed for
 * attendance.example and after it the server is stopped. A test can unroute the host to make a
 * sync fail.
 */
package com.talvivia.kintai

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.AppPageServer
import stubs.AttendanceServer
import stubs.ExampleHosts
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val jobs get() = context.getSystemService(JobScheduler::class.java)!!
    /**
     * Each test instance gets a new server on its own loopback port.
     */
    private val server = AttendanceServer()

    @Before
    fun up() = ExampleHosts.route("attendance.example", server.port())

    @After
    fun stop() = server.stop()

    /**
     * A missing pending entry counts as an empty outbox.
     */
    private fun pending() = JSONArray(context.widgetPrefs().getString("pending", "[]"))

    /**
     * Sends PUNCH for button a, runs the main looper and joins the worker threads, so the sync has
     * ended when punch returns.
     */
    private fun punch() = joinThreadsStartedBy {
        context.sendBroadcast(Intent(context, KintaiWidget::class.java).setAction("com.talvivia.kintai.PUNCH").putExtra("button", "a"))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun punchSyncsTheOutboxToTheServer() {
        context.widgetPrefs().edit().putString("key", "k1").putString("buttons", buttons("a")).commit()
        punch()
        assertEquals(0, pending().length())
        // The server files records by key, so k1 picks out this test's sync.
        val sent = server.records("k1").single()
        assertEquals("start", sent.getString("kind"))
        assertEquals("a", sent.getString("bid"))
    }

    /**
     * onStartJob must return true and jobFinished must have been called once its threads end; the
     * result says whether the job asked to be rescheduled.
     */
    private fun runJob(service: android.app.job.JobService, id: Int): Boolean {
        joinThreadsStartedBy { assertTrue(service.onStartJob(jobParameters(id))) }
        assertTrue(shadowOf(service).isJobFinished)
        return shadowOf(service).isRescheduleNeeded
    }

    @Test
    fun failedSyncSchedulesFlushJobWhichRetriesLater() {
        context.widgetPrefs().edit().putString("key", "k2").putString("buttons", buttons("a")).commit()
        // With no route the connection throws IOException, so the punched record has to stay
        // pending.
        ExampleHosts.unroute("attendance.example")
        punch()
        assertEquals(1, pending().length())
        // The failed sync should leave job 4711 pending, waiting for any network and not persisted
        // across reboots.
        val job = jobs.getPendingJob(4711)!!
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertFalse(job.isPersisted)

        ExampleHosts.route("attendance.example", server.port())
        val flush = Robolectric.buildService(FlushJob::class.java).create().get()
        // Routed again, the flush sends the record and finishes without asking for a reschedule.
        assertFalse(runJob(flush, 4711))
        assertEquals(0, pending().length())
        assertEquals(1, server.records("k2").size)

        // With the key removed and one record still pending, the flush is expected to ask for a
        // reschedule.
        context.widgetPrefs().edit().remove("key").putString("pending", """[{"id":"x"}]""").commit()
        assertTrue(runJob(Robolectric.buildService(FlushJob::class.java).create().get(), 4711))
    }

    @Test
    fun autoJobImportsUsageThenSyncsAndFinishes() {
        val now = System.currentTimeMillis()
        context.widgetPrefs().edit().putString("key", "k3")
            .putString("buttons", buttons("a", rules = ""","apps":["com.example.mail"]""")).commit()
        // Both until and cursor are 600000 ms (ten minutes) back, so the events at 300000 and
        // 200000 ms ago fall after them.
        context.getSharedPreferences("auto", 0).edit().putLong("until", now - 600000).putLong("cursor", now - 600000).commit()
        // Usage events can only be read once the usage-stats app op is allowed.
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        usage.addEvent("com.example.mail", now - 300000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("com.example.mail", now - 200000, UsageEvents.Event.ACTIVITY_PAUSED)

        val auto = Robolectric.buildService(AutoJob::class.java).create().get()
        assertFalse(runJob(auto, 4712))
        assertEquals(0, pending().length())
        // distinctBy id drops copies of a record that was sent more than once; the resume should
        // become a start and the pause an end, each at its event time.
        val kinds = server.records("k3").distinctBy { it.getString("id") }.map { it.getString("kind") to it.getLong("time") }
        assertEquals(listOf("start" to now - 300000, "end" to now - 200000), kinds)
    }

    /**
     * Gives the refresh three seconds of main-looper time and waits for its threads.
     */
    private fun MainActivity.startUpRefresh() = joinThreadsStartedBy { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS) }

    @Test
    fun startUpRefreshSwapsInOnlyACompletePage() {
        // This body lacks closing tags; although it is served with 200, the saved copy must stay
        // as it was.
        val page = AppPageServer("<html><body>partial")
        ExampleHosts.route("app.example", page.port())
        val saved = File(context.filesDir, "index.html")
        saved.writeText("<html>old</html>")
        Robolectric.buildActivity(MainActivity::class.java).setup().get().startUpRefresh()
        assertEquals("<html>old</html>", saved.readText())

        // With no page the server answers 404, which must also leave the saved copy alone.
        page.page = null
        Robolectric.buildActivity(MainActivity::class.java).setup().get().startUpRefresh()
        assertEquals("<html>old</html>", saved.readText())

        page.page = "<html><body>new</body></html>"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startUpRefresh()
        assertEquals("<html><body>new</body></html>", saved.readText())
        // The swap must leave no index.html.tmp behind.
        assertFalse(File(context.filesDir, "index.html.tmp").exists())
        val served = shadowOf(activity.webView).webViewClient.shouldInterceptRequest(activity.webView, request("https://app.example/index.html"))!!
        assertEquals("<html><body>new</body></html>", served.data.readBytes().toString(Charsets.UTF_8))
        page.stop()
    }
}
