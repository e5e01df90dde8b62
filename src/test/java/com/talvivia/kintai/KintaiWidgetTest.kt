package com.talvivia.kintai

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import android.os.SystemClock
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.ExampleHosts
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class KintaiWidgetTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    private val jobs get() = context.getSystemService(JobScheduler::class.java)!!

    @Before
    fun serverDown() = ExampleHosts.unroute("attendance.example")

    private fun names(view: View) = view.all(R.id.w_txt).filter { (it.parent.parent as View).visibility == View.VISIBLE }
        .map { (it as TextView).text.toString() }

    @Test
    fun setStateStoresButtonsRedrawsAndSchedulesAutoJobOnlyWithRules() {
        val bridge = startBridge()
        val id = widgets.createWidget(KintaiWidget::class.java, R.layout.widget_kintai)
        val auto = context.getSharedPreferences("auto", 0)

        val ruled = buttons("a", "b", rules = ""","apps":["com.example.mail"]""")
        bridge.setState("key1", ruled)
        assertEquals("key1", context.widgetPrefs().getString("key", null))
        assertEquals(listOf("名a", "名b"), names(widgets.getViewFor(id)))
        val job = jobs.getPendingJob(4712)!!
        assertEquals(14400000L, job.intervalMillis)
        assertTrue(job.isPersisted)
        val until = auto.getLong("until", 0)
        assertTrue(until > 0 && auto.getLong("cursor", 0) == until)

        // The same key and buttons again change nothing, not even a cancelled job.
        jobs.cancel(4712)
        bridge.setState("key1", ruled)
        assertNull(jobs.getPendingJob(4712))

        bridge.setState("key1", ruled.replace("名a", "新a"))
        assertEquals(until, auto.getLong("until", 0))
        assertEquals("新a", names(widgets.getViewFor(id)).first())

        bridge.setState("key1", buttons("a"))
        assertNull(jobs.getPendingJob(4712))
        assertFalse(auto.contains("until") || auto.contains("cursor"))
    }

    @Test
    fun widgetShowsTheStoredGridAndRunningButtonsOrTheGuide() {
        val id = widgets.createWidget(KintaiWidget::class.java, R.layout.widget_kintai)
        val guide = widgets.getViewFor(id).findViewById<View>(R.id.w_empty)!!
        assertEquals(View.VISIBLE, guide.visibility)
        guide.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 5) }
        context.widgetPrefs().edit().putString("key", "k").putString("buttons", buttons("a", "b", "c", "d"))
            .putInt("ver", 2).putString("w$id", "d,a,c").putString("g$id", "2,2")
            .putString("applast", """{"state":{"c":{"kind":"start","time":${yesterday.timeInMillis}}}}""").commit()
        val provider = widgets.getAppWidgetProviderFor(id)
        provider.onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(id))

        val view = widgets.getViewFor(id)
        assertEquals(View.GONE, view.findViewById<View>(R.id.w_empty)!!.visibility)
        assertEquals(2, view.all(R.id.w_row).size)
        assertEquals(listOf("名a", "名c", "名d"), names(view))
        val items = view.all(R.id.w_item)
        assertEquals(View.INVISIBLE, items[3].visibility)
        val running = items[1]
        val month = yesterday.get(Calendar.MONTH) + 1
        assertEquals("$month/${yesterday.get(Calendar.DAY_OF_MONTH)} 9:05〜", running.findViewById<TextView>(R.id.w_time)!!.text.toString())
        val chrono = running.findViewById<Chronometer>(R.id.w_elapsed)!!
        val started = Chronometer::class.java.getDeclaredField("mStarted").apply { isAccessible = true }
        assertTrue(chrono.visibility == View.VISIBLE && started.getBoolean(chrono))
        val shown = SystemClock.elapsedRealtime() - chrono.base
        assertTrue(Math.abs(shown - (System.currentTimeMillis() - yesterday.timeInMillis)) < 5000)
        assertEquals(View.VISIBLE, running.findViewById<View>(R.id.w_bg)!!.visibility)
        assertEquals(View.GONE, items[0].findViewById<View>(R.id.w_time)!!.visibility)
        assertEquals(View.VISIBLE, items[0].findViewById<View>(R.id.w_edge)!!.visibility)
    }

    @Test
    fun oldFiltersBadGridsAndLaterLocalPunchesAreHonoured() {
        val now = System.currentTimeMillis()
        context.widgetPrefs().edit().putString("key", "k").putString("buttons", buttons("a", "b", "c"))
            .putString("w1", "a").putString("applast", """{"state":{"a":{"kind":"start","time":${now - 7200000}}}}""")
            .putString("mine", """[{"id":"m","bid":"a","kind":"end","time":${now - 3600000}}]""").commit()
        val id = widgets.createWidget(KintaiWidget::class.java, R.layout.widget_kintai)
        context.widgetPrefs().edit().putString("g$id", "3,x").commit()
        widgets.getAppWidgetProviderFor(id).onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(id))

        val view = widgets.getViewFor(id)
        assertEquals(listOf("名a", "名b", "名c"), names(view))
        assertEquals(1, view.all(R.id.w_row).size)
        assertEquals(2, context.widgetPrefs().getInt("ver", 1))
        assertFalse(context.widgetPrefs().contains("w1"))
        assertEquals(View.GONE, view.all(R.id.w_item)[0].findViewById<View>(R.id.w_bg)!!.visibility)
    }

    private fun punch(button: String) {
        val before = ShadowToast.shownToastCount()
        context.sendBroadcast(Intent(context, KintaiWidget::class.java).setAction("com.talvivia.kintai.PUNCH").putExtra("button", button))
        ShadowLooper.idleMainLooper()
        waitFor("the punch toast") {
            ShadowLooper.idleMainLooper()
            ShadowToast.shownToastCount() > before
        }
    }

    private fun pending() = JSONArray(context.widgetPrefs().getString("pending", "[]"))

    @Test
    fun widgetTapPunchesStartThenEndWithItsDuration() {
        context.widgetPrefs().edit().putString("key", "k").putString("buttons", buttons("a")).commit()
        punch("a")
        val start = pending().getJSONObject(0)
        assertEquals("start", start.getString("kind"))
        assertEquals("名a", start.getString("label"))
        assertEquals(start.getString("id"), JSONArray(context.widgetPrefs().getString("mine", "[]")).getJSONObject(0).getString("id"))
        assertTrue(ShadowToast.getTextOfLatestToast().matches(Regex("名a を開始　\\d+:\\d\\d")))

        val started = System.currentTimeMillis() - 95 * 60000L
        context.widgetPrefs().edit().putString("mine", """[{"id":"x","bid":"a","kind":"start","time":$started}]""").commit()
        punch("a")
        assertEquals("end", pending().getJSONObject(1).getString("kind"))
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("（1時間35分）"))

        punch("gone")
        assertEquals("このボタンは削除されました。ウィジェットを長押しして選び直してください", ShadowToast.getTextOfLatestToast())
        assertEquals(2, pending().length())
    }

    @Test
    fun setLastStoresTheSnapshotAndPrunesHistory() {
        val bridge = startBridge()
        val now = System.currentTimeMillis()
        val mine = """[{"id":"keep","time":$now},{"id":"old","time":${now - 31 * 86400000L}},{"id":"sent","time":$now}]"""
        context.widgetPrefs().edit().putString("mine", mine).commit()
        val last = """{"known":["sent"],"state":{}}"""
        bridge.setLast(last)
        assertEquals(last, context.widgetPrefs().getString("applast", null))
        val kept = JSONArray(context.widgetPrefs().getString("mine", null))
        assertEquals(listOf("keep"), List(kept.length()) { kept.getJSONObject(it).getString("id") })

        context.widgetPrefs().edit().putString("mine", mine).commit()
        bridge.setLast(last)
        assertEquals(mine, context.widgetPrefs().getString("mine", null))
    }

    @Test
    fun takePunchesReturnsAndRemovesTheOutbox() {
        val bridge = startBridge()
        context.widgetPrefs().edit().putString("pending", """[{"id":"p1","kind":"start"},{"id":"p2","kind":"end"}]""").commit()
        val taken = JSONArray(bridge.takePunches())
        assertEquals("p1", taken.getJSONObject(0).getString("id"))
        assertEquals(2, taken.length())
        assertEquals("[]", context.widgetPrefs().getString("pending", null))
        assertEquals("[]", bridge.takePunches())
    }
}
