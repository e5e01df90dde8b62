package com.talvivia.kintai

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.widget.AppBridge
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ExampleHosts
import stubs.GroupsProvider

@RunWith(RobolectricTestRunner::class)
class AutoImportTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val usage get() = shadowOf(context.getSystemService(UsageStatsManager::class.java))
    private lateinit var bridge: AppBridge
    private var t0 = 0L

    @Before
    fun setUp() {
        ExampleHosts.unroute("attendance.example")
        bridge = startBridge()
        context.widgetPrefs().edit().putString("key", "k").commit()
    }

    private fun usageAccess(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, mode)

    /** Stores the buttons and makes the first run, which only marks where import starts. */
    private fun firstRun(buttonsJson: String) {
        context.widgetPrefs().edit().putString("buttons", buttonsJson).commit()
        usageAccess(AppOpsManager.MODE_ALLOWED)
        assertEquals(0, bridge.autoImport())
        val auto = context.getSharedPreferences("auto", 0)
        assertEquals(auto.getLong("until", -1), auto.getLong("cursor", -2))
        // Ten minutes pass before the next run.
        t0 = auto.getLong("until", 0) - 600000
        auto.edit().putLong("until", t0).putLong("cursor", t0).commit()
    }

    private fun used(pkg: String, from: Int, to: Int) {
        usage.addEvent(pkg, t0 + from * 1000L, Event.ACTIVITY_RESUMED)
        usage.addEvent(pkg, t0 + to * 1000L, Event.ACTIVITY_PAUSED)
    }

    /** The outbox as (bid, kind, seconds after t0, auto) rows. */
    private fun outbox(): List<String> {
        val arr = JSONArray(context.widgetPrefs().getString("pending", "[]"))
        return List(arr.length()) { arr.getJSONObject(it) }
            .map { "${it.getString("bid")} ${it.getString("kind")} ${(it.getLong("time") - t0) / 1000} ${it.getString("auto")}" }
    }

    @Test
    fun appUsageBecomesMergedStartAndEndRecords() {
        val mail = PackageInfo().apply {
            packageName = "com.example.mail"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.mail"; nonLocalizedLabel = "メール" }
        }
        shadowOf(context.packageManager).installPackage(mail)
        firstRun(buttons("a", rules = ""","apps":["com.example.mail","com.example.chat"]""").dropLast(1) +
            """,{"id":"b","name":"名b","color":"#00FF00","apps":["com.example.game"]}]""")
        used("com.example.mail", 10, 70)
        used("com.example.chat", 100, 160)
        used("com.example.game", 200, 220)

        assertEquals(1, bridge.autoImport())
        assertEquals(listOf("a start 10 メール・com.example.chat", "a end 160 メール・com.example.chat"), outbox())
        val record = JSONArray(context.widgetPrefs().getString("pending", null)).getJSONObject(0)
        assertEquals("名a", record.getString("label"))
        assertEquals("#FF0000", record.getString("color"))
    }

    @Test
    fun noUsageAccessOrNoRulesImportsNothing() {
        firstRun(buttons("a", rules = ""","apps":["com.example.mail"]"""))
        used("com.example.mail", 10, 100)
        usageAccess(AppOpsManager.MODE_IGNORED)
        assertEquals(0, bridge.autoImport())
        usageAccess(AppOpsManager.MODE_ALLOWED)
        context.widgetPrefs().edit().putString("buttons", buttons("a")).commit()
        assertEquals(0, bridge.autoImport())
        assertEquals(emptyList<String>(), outbox())
    }

    @Test
    fun screenOffClosesEveryAppAndAnOpenAppIsReadAgainNextRun() {
        firstRun(buttons("a", rules = ""","apps":["com.example.mail"]""").dropLast(1) +
            """,{"id":"b","name":"名b","color":"#00FF00","apps":["com.example.chat","com.example.map"]}]""")
        usage.addEvent("com.example.mail", t0 + 10000, Event.ACTIVITY_RESUMED)
        usage.addEvent("com.example.chat", t0 + 20000, Event.ACTIVITY_RESUMED)
        usage.addEvent("android", t0 + 100000, Event.SCREEN_NON_INTERACTIVE)
        usage.addEvent("com.example.map", t0 + 200000, Event.ACTIVITY_RESUMED)

        assertEquals(2, bridge.autoImport())
        assertEquals(listOf("a start 10 com.example.mail", "a end 100 com.example.mail",
            "b start 20 com.example.chat", "b end 100 com.example.chat"), outbox().sortedBy { it[0] })
        assertEquals(t0 + 200000, context.getSharedPreferences("auto", 0).getLong("cursor", 0))
    }

    @Test
    fun anIntervalRecordedLastRunIsNotSavedAgainWhenTheCursorReachesBack() {
        firstRun(buttons("a", rules = ""","apps":["com.example.mail"]""").dropLast(1) +
            """,{"id":"b","name":"名b","color":"#00FF00","apps":["com.example.chat"]}]""")
        usage.addEvent("com.example.chat", t0 + 10000, Event.ACTIVITY_RESUMED)
        used("com.example.mail", 20, 100)
        joinThreadsStartedBy { assertEquals(1, bridge.autoImport()) }
        // That run ended at 120 s with chat still open, so the next one reads again from 10 s.
        context.getSharedPreferences("auto", 0).edit().putLong("until", t0 + 120000).commit()
        used("com.example.mail", 130, 300)

        assertEquals(1, bridge.autoImport())
        assertEquals(listOf("a start 20 com.example.mail", "a end 100 com.example.mail",
            "a start 130 com.example.mail", "a end 300 com.example.mail"), outbox())
    }

    @Test
    fun urlLogKeepsEightDaysAndTheLastEarlierEntry() {
        context.widgetPrefs().edit().putString("buttons", buttons("a", rules = ""","urls":["example.com"]""")).commit()
        val day = 86400000L
        val now = System.currentTimeMillis()
        val auto = context.getSharedPreferences("auto", 0)
        auto.edit().putString("urllog", """[[${now - 10 * day},"old"],[${now - 9 * day},"kept"],[${now - day},"a=example.com"]]""")
            .putString("urlnow", "a=example.com").commit()
        val watch = Robolectric.setupService(UrlWatch::class.java)
        browserShows(watch, "example.com/x")
        assertEquals(3, JSONArray(auto.getString("urllog", null)).length())
        browserShows(watch, "https://elsewhere.example/")
        val log = JSONArray(auto.getString("urllog", null))
        assertEquals(listOf("kept", "a=example.com", ""), List(log.length()) { log.getJSONArray(it).getString(1) })
    }

    @Test
    fun groupRulesCountTheGroupsPackagesButNotThisApp() {
        assertEquals("", bridge.listGroups())
        Robolectric.buildContentProvider(GroupsProvider::class.java).create("com.example.matomehome.groups").get()
            .addGroup(7, "仕事", "com.example.docs", context.packageName)
        assertEquals("""[{"id":"7","name":"仕事","n":2}]""", bridge.listGroups())

        firstRun(buttons("a", rules = ""","groups":["7"]"""))
        used("com.example.docs", 10, 50)
        used(context.packageName, 100, 200)
        assertEquals(1, bridge.autoImport())
        assertEquals(listOf("a start 10 com.example.docs", "a end 50 com.example.docs"), outbox())
    }

    private fun browserShows(watch: UrlWatch, url: String) {
        val root = AccessibilityNodeInfo.obtain()
        val bar = AccessibilityNodeInfo.obtain().apply { viewIdResourceName = "com.android.chrome:id/url_bar"; text = url }
        shadowOf(root).addChild(bar)
        shadowOf(watch).setRootInActiveWindow(root)
        watch.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply {
            packageName = "com.android.chrome"
        })
    }

    @Test
    fun browserUrlsSplitTheBrowserTimePerButton() {
        context.widgetPrefs().edit().putString("buttons", buttons("a", rules = ""","urls":["example.com/mail"]""").dropLast(1) +
            """,{"id":"b","name":"名b","color":"#00FF00","urls":["news.example"]}]""").commit()
        val watch = Robolectric.setupService(UrlWatch::class.java)
        browserShows(watch, "https://www.Example.com/mail/inbox")
        assertEquals("a=example.com/mail", context.getSharedPreferences("auto", 0).getString("urlnow", null))

        firstRun(context.widgetPrefs().getString("buttons", null)!!)
        val log = """[[${t0 + 30000},"a=example.com/mail"],[${t0 + 180000},"b=news.example"],[${t0 + 400000},"a=x"]]"""
        context.getSharedPreferences("auto", 0).edit().putString("urllog", log).commit()
        usage.addEvent("com.android.chrome", t0 + 60000, Event.ACTIVITY_RESUMED)
        usage.addEvent("com.android.chrome", t0 + 300000, Event.ACTIVITY_PAUSED)

        assertEquals(2, bridge.autoImport())
        assertEquals(listOf("a start 60 example.com/mail", "a end 180 example.com/mail",
            "b start 180 news.example", "b end 300 news.example"), outbox())
    }

    @Test
    fun autoStatusFollowsUsageAccessAndTheEnabledService() {
        usageAccess(AppOpsManager.MODE_IGNORED)
        assertEquals("""{"usage":false,"a11y":false}""", bridge.autoStatus())
        usageAccess(AppOpsManager.MODE_ALLOWED)
        Settings.Secure.putString(context.contentResolver, "enabled_accessibility_services",
            "com.other/.Reader:${context.packageName}/.UrlWatch")
        assertEquals("""{"usage":true,"a11y":true}""", bridge.autoStatus())
    }

    @Test
    fun listAppsSortsLauncherAppsByLabelOncePerPackage() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for ((pkg, label) in listOf("com.b" to "Beta", "com.a" to "Alpha", "com.a" to "Zulu", context.packageName to "勤怠")) {
            shadowOf(context.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
                nonLocalizedLabel = label
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.$label" }
            })
        }
        val apps = JSONArray(bridge.listApps())
        assertEquals(listOf("com.a Alpha", "com.b Beta"), List(apps.length()) { apps.getJSONObject(it) }
            .map { it.getString("pkg") + " " + it.getString("name") })
    }
}
