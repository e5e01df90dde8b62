/*
 * Keeps the widget's button definitions, per-widget layout choices, a local punch history and an
 * outbox of unsent punches, all as JSON strings in the "widget" shared preferences. A tap reaches
 * punch, which picks start or end from lastState, appends the entry to both the outbox ("pending")
 * and the display history ("mine"), redraws every widget and posts feedback. sync later posts the
 * outbox to the server and removes exactly the sent IDs through removePending. Read-modify-write
 * cycles on those preference strings go through lock so two writers cannot drop each other's
 * entries.
 */
package app.widget

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.RemoteViews

import app.data.ObjectPair

import com.talvivia.kintai.FlushJob
import com.talvivia.kintai.KintaiWidget
import com.talvivia.kintai.MainActivity
import com.talvivia.kintai.R

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

/**
 * ウィジェットのボタン定義・打刻記録・未送信キューを扱う共有ストア。
 */
object WidgetStore {
    /**
     * Any parse failure, including one button missing "id", drops the whole list and yields empty
     * rather than a partial list; a missing color falls back to grey "#888888".
     */
    @JvmStatic @JvmName("loadButtons")
    fun buttons(context: Context): List<ButtonEntry> = try {
        val arr = JSONArray(context.getSharedPreferences("widget", 0).getString("buttons", null) ?: "[]")
        List(arr.length()) { arr.getJSONObject(it).let { o ->
            ButtonEntry(
                o.getString("id"), o.optString("name"), o.optString("color", "#888888"),
                strings(o.optJSONArray("apps")), strings(o.optJSONArray("urls")), strings(o.optJSONArray("groups")))
        } }
    } catch (e: Exception) { emptyList() }

    /** JSON配列のうち空白でない文字列を返す。nullなら空 */
    fun strings(array: JSONArray?): List<String> =
        array?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty()
            .filter { s -> s.isNotBlank() }

    /**
     * ウィジェットごとに表示するボタンを返す。
     * 未設定なら全ボタン、設定済みならそのID列に含まれるボタンだけ(削除済みIDは無視)。
     */
    fun widgetButtons(context: Context, id: Int): List<ButtonEntry> {
        // The one-time cleanup runs under lock so two widgets refreshing together remove the old
        // "w<n>" keys only once, and commit writes synchronously before the stored selection is
        // read below.
        synchronized(lock) {
            val p = context.getSharedPreferences("widget", 0)
            // 旧形式(ver 1)のウィジェット別設定は破棄する
            if (p.getInt("ver", 1) < 2) {
                val e = p.edit()
                p.all.keys.filter { it.matches(Regex("^w\\d+$")) }.forEach { e.remove(it) }
                e.putInt("ver", 2).commit()
            }
        }
        val all = buttons(context)
        val stored = context.getSharedPreferences("widget", 0).getString("w$id", null)
        if (stored == null) return all
        // Empty segments are dropped, so a stored empty string shows no buttons rather than all of
        // them; the result keeps the order of the global list, not the stored ID order, e.g.
        // stored "b,a" still yields a before b.
        val order = stored.split(",").filter { it.isNotEmpty() }
        return all.filter { it.buttonId in order }
    }

    /** 未送信分を同期。成功時true、未送信なしもtrue。キーなし・失敗時は何もせずfalse */
    @JvmStatic
    fun sync(context: Context): Boolean {
        // Without a key nothing is sent and false is returned, which the flush job turns into a
        // reschedule request.
        val key = context.getSharedPreferences("widget", 0).getString("key", null) ?: return false
        val entries = pending(context)
        if (entries.length() == 0) return true
        return try {
            // Only records carry data; the buttons section is sent with a null list and updated 0.
            val body = JSONObject()
                .put("buttons", JSONObject().put("list", JSONObject.NULL).put("updated", 0)) // 無変更
                .put("records", entries)
            val conn = (URL("https://attendance.example/api/sync/$key").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000; readTimeout = 15000
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // Writing the body sends the POST; reading responseCode afterwards waits for the
            // server's reply.
            val ok: Boolean
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                ok = conn.responseCode == 200
                if (ok) conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
            // Only the IDs in this snapshot are removed, so punches queued while the request was
            // in flight stay in the outbox for the next sync.
            if (ok) removePending(context, List(entries.length()) { entries.getJSONObject(it).getString("id") }.toSet())
            ok
        } catch (e: Exception) { false }
    }

    /** 列数と行数(各1〜20)。未設定ならボタン数を列数にした1行 */
    fun gridSize(context: Context, id: Int, count: Int): Pair<Int, Int> {
        // The stored value is "cols,rows"; non-numeric parts are dropped, so "3,x" becomes a
        // one-element list and falls back below.
        val arr = context.getSharedPreferences("widget", 0).getString("g$id", null)
            ?.split(",")?.mapNotNull { it.toIntOrNull() }
        if (arr != null && arr.size == 2 && arr[0] in 1..20 && arr[1] in 1..20) {
            return arr[0] to arr[1]
        }
        // Fallback example: 5 buttons give 5 columns by 1 row, 25 buttons give 20 by 1 so only the
        // first 20 cells are drawn, and 0 gives 1 by 1.
        val cols = count.coerceIn(1, 20)
        return cols to 1
    }

    /** gridSize as the ObjectPair that the setup screen reads. */
    @JvmStatic
    fun backupGridSize(context: Context, id: Int, count: Int): ObjectPair =
        gridSize(context, id, count).let { ObjectPair(it.first, it.second) }

    /**
     * Monitor shared by every outbox and history read-modify-write; JVM monitors are reentrant, so
     * pending can be called while already holding it.
     */
    @JvmField
    val lock = Any()

    /**
     * Corrupt or missing history JSON gives an empty array.
     */
    fun records(context: Context): JSONArray =
        try { JSONArray(context.getSharedPreferences("widget", 0).getString("mine", "[]")) }
        catch (e: Exception) { JSONArray() }

    @JvmStatic @JvmName("loadPending")
    fun pending(context: Context): JSONArray =
        synchronized(lock) { try { JSONArray(context.getSharedPreferences("widget", 0).getString("pending", "[]")) }
            catch (e: Exception) { JSONArray() } }

    /**
     * lastState is read before the new entry is stored, so the toggle follows the previous punch;
     * e.g. a last "start" makes this punch an "end", and no record at all makes it a "start".
     */
    @JvmStatic
    fun punch(context: Context, id: String) {
        val btn = buttons(context).find { it.buttonId == id }
        if (btn == null) {
            // A button deleted while the widget still showed it gets only a toast, posted to the
            // main thread.
            Handler(Looper.getMainLooper()).post(DeferredAction(context, "このボタンは削除されました。ウィジェットを長押しして選び直してください", 2))
            return
        }
        val now = System.currentTimeMillis()
        val last = lastState(context, btn)
        val kind = if (last?.kind == "start") "end" else "start"
        // The outbox entry carries label, color and an empty note for the server, with updated
        // equal to the punch time.
        val entry = JSONObject().put("id", randomId()).put("bid", btn.buttonId).put("label", btn.buttonName)
            .put("color", btn.colorText).put("time", now).put("kind", kind).put("note", "").put("updated", now)
        synchronized(lock) {
            val arr = pending(context)
            arr.put(entry)
            context.getSharedPreferences("widget", 0).edit().putString("pending", arr.toString()).commit()
        }
        // 表示用の自分の記録にも追加
        synchronized(lock) {
            // The history copy keeps the same id as the outbox entry, so lastState sees this punch
            // before the server confirms it.
            val arr = records(context)
            arr.put(JSONObject().put("id", entry.getString("id")).put("bid", entry.getString("bid"))
                .put("name", entry.getString("label")).put("kind", entry.getString("kind"))
                .put("time", entry.getLong("time")))
            context.getSharedPreferences("widget", 0).edit().putString("mine", arr.toString()).commit()
        }
        // Redraw comes after both writes so every widget shows the new running state.
        updateAllWidgets(context)
        val isStart = kind == "start"
        // A start gets one 40 ms pulse, an end two 20 ms pulses 60 ms apart; vibration errors are
        // ignored.
        try { context.getSystemService(Vibrator::class.java)?.let { v ->
            if (isStart) v.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            else v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 20, 60, 20), -1))
        } } catch (e: Exception) {}
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = now }
        val span = if (kind == "end" && last != null) {
            // Duration is rounded to whole minutes, e.g. 95 minutes shows "1時間35分" and 45 shows
            // "45分"; only an end gets a span.
            val min = Math.round((now - last.time) / 60000.0)
            "（" + (if (min >= 60) "%d時間%02d分".format(min / 60, min % 60) else "${min}分") + "）"
        } else ""
        // The message uses the local hour and minute of the punch.
        val statusMsg = "%s を%s　%d:%02d%s".format(
            btn.buttonName, if (isStart) "開始" else "終了",
            cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), span)
        Handler(Looper.getMainLooper()).post(DeferredAction(context, statusMsg, 2))
        Thread(RefreshTask(context, 1)).start()
    }

    /**
     * The filter and write happen under lock so a punch added between the read and the write
     * cannot be lost.
     */
    @JvmStatic
    fun removePending(context: Context, ids: Set<String>) {
        synchronized(lock) {
            val arr = pending(context)
            val kept = JSONArray()
            for (i in 0 until arr.length()) {
                val e = arr.getJSONObject(i)
                if (e.optString("id") !in ids) kept.put(e)
            }
            context.getSharedPreferences("widget", 0).edit().putString("pending", kept.toString()).commit()
        }
    }

    /**
     * A fixed job ID means a new schedule replaces any pending flush job instead of queueing
     * another; it runs once any network is available and does not survive a reboot.
     */
    @JvmStatic
    fun scheduleFlush(context: Context) {
        val js = context.getSystemService(JobScheduler::class.java) ?: return
        js.schedule(JobInfo.Builder(4711, ComponentName(context, FlushJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(false).build())
    }

    /** 戻り値: 最新の状態とその時刻(ミリ秒)。記録なしはnull */
    fun lastState(context: Context, b: ButtonEntry): KindTime? {
        // Starts from the server snapshot under "applast" → "state" → button id, then any local
        // history record with a strictly later time replaces it; e.g. snapshot start at 9:00 and
        // local end at 17:00 gives end, while equal times keep the snapshot.
        var best: KindTime? = null
        try {
            best = JSONObject(context.getSharedPreferences("widget", 0).getString("applast", null) ?: "{}")
                .optJSONObject("state")?.optJSONObject(b.buttonId)
                ?.let { KindTime(it.getString("kind"), it.getLong("time")) }
        } catch (e: Exception) {}
        val rec = records(context)
        for (i in 0 until rec.length()) {
            val r = rec.getJSONObject(i)
            if (r.optString("bid") == b.buttonId && r.has("kind") && (best == null || r.optLong("time") > best.time)) {
                best = KindTime(r.getString("kind"), r.optLong("time"))
            }
        }
        return best
    }

    /** 英数字12文字のランダムID */
    @JvmStatic
    fun randomId(): String = StringBuilder().also { sb ->
        repeat(12) { sb.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[KintaiWidget.random.nextInt(62)]) }
    }.toString()

    /**
     * A fresh RemoteViews with w_rows cleared makes each update replace the previous grid instead
     * of adding to it.
     */
    fun updateWidget(context: Context, mgr: AppWidgetManager, id: Int) {
        val rv = RemoteViews(context.packageName, R.layout.widget_kintai)
        rv.removeAllViews(R.id.w_rows)
        val list = widgetButtons(context, id)
        // Using the widget id as request code keeps one launch intent per widget.
        val tap = PendingIntent.getActivity(context, id, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // キー未設定かボタン0件なら案内を表示し、タップでアプリを開く
        val key = context.getSharedPreferences("widget", 0).getString("key", null)
        if (list.isEmpty() || key == null) {
            rv.setViewVisibility(R.id.w_empty, View.VISIBLE)
            rv.setOnClickPendingIntent(R.id.w_empty, tap)
            mgr.updateAppWidget(id, rv); return
        }
        rv.setViewVisibility(R.id.w_empty, View.GONE)
        // Cells are filled row by row at index r*cols+c, e.g. in a 3-column grid row 1 column 2
        // shows button 5; cells past the list end stay invisible.
        val (cols, rows) = gridSize(context, id, list.size)
        for (r in 0 until rows) {
            val row = RemoteViews(context.packageName, R.layout.widget_row)
            for (c in 0 until cols) {
                val idx = r * cols + c
                val b = list.getOrNull(idx)
                val item = RemoteViews(context.packageName, R.layout.widget_item)
                if (b == null) {
                    // 空きマスは場所を保ったまま非表示
                    item.setViewVisibility(R.id.w_item, View.INVISIBLE)
                } else {
                    val color = b.colorText
                    val last = lastState(context, b)
                    val running = last?.kind == "start"
                    item.setTextViewText(R.id.w_txt, b.buttonName)
                    // 背景と縁をボタン色で着色(不正な色は灰色)
                    item.setInt(R.id.w_bg, "setColorFilter", try { android.graphics.Color.parseColor(color) } catch (e: Exception) { android.graphics.Color.GRAY })
                    item.setInt(R.id.w_edge, "setColorFilter", try { android.graphics.Color.parseColor(color) } catch (e: Exception) { android.graphics.Color.GRAY })
                    // Running shows the filled background and ring; stopped shows only the colored
                    // edge.
                    item.setViewVisibility(R.id.w_bg, if (running) View.VISIBLE else View.GONE)
                    item.setViewVisibility(R.id.w_edge, if (running) View.GONE else View.VISIBLE)
                    item.setViewVisibility(R.id.w_ring, if (running) View.VISIBLE else View.GONE)
                    item.setTextColor(R.id.w_txt, if (running) android.graphics.Color.WHITE else 0xE6FFFFFF.toInt())
                    if (running) {
                        val startTime = last!!.time
                        val now = java.util.Calendar.getInstance()
                        val st = java.util.Calendar.getInstance().apply { timeInMillis = startTime }
                        var stamp = "%d:%02d".format(st.get(java.util.Calendar.HOUR_OF_DAY), st.get(java.util.Calendar.MINUTE))
                        // A start on another calendar day or year gets a month/day prefix before
                        // the time.
                        if (now.get(java.util.Calendar.YEAR) != st.get(java.util.Calendar.YEAR)
                            || now.get(java.util.Calendar.DAY_OF_YEAR) != st.get(java.util.Calendar.DAY_OF_YEAR)) {
                            stamp = "%d/%d %s".format(st.get(java.util.Calendar.MONTH) + 1, st.get(java.util.Calendar.DAY_OF_MONTH), stamp)
                        }
                        item.setTextViewText(R.id.w_time, "$stamp〜")
                        item.setViewVisibility(R.id.w_time, View.VISIBLE)
                        // The base is the elapsed-realtime moment of the start, clamped so a
                        // future start time never counts down; e.g. a start 90 s ago gives base
                        // elapsedRealtime()-90000, shown as 1:30.
                        item.setChronometer(R.id.w_elapsed,
                            SystemClock.elapsedRealtime() - max(0L, System.currentTimeMillis() - startTime),
                            null, true)
                        item.setViewVisibility(R.id.w_elapsed, View.VISIBLE)
                    } else {
                        item.setViewVisibility(R.id.w_time, View.GONE)
                        // 停止中は開始時刻も経過時間も隠す
                        item.setChronometer(R.id.w_elapsed, SystemClock.elapsedRealtime(), null, false)
                        item.setViewVisibility(R.id.w_elapsed, View.GONE)
                    }
                    // タップでボタンIDを付けた打刻ブロードキャストを送る
                    val broadcast = Intent(context, KintaiWidget::class.java)
                        .setAction("com.talvivia.kintai.PUNCH").putExtra("button", b.buttonId)
                    // id*100+idx gives each cell its own request code, e.g. widget 7 cell 3 uses
                    // 703, so FLAG_UPDATE_CURRENT does not replace another cell's button extra.
                    item.setOnClickPendingIntent(R.id.w_item, PendingIntent.getBroadcast(context,
                        id * 100 + idx, broadcast, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
                row.addView(R.id.w_row, item)
            }
            rv.addView(R.id.w_rows, row)
        }
        mgr.updateAppWidget(id, rv)
    }

    /**
     * Redraws every placed instance of the widget provider.
     */
    @JvmStatic
    fun updateAllWidgets(context: Context) {
        val mgr = AppWidgetManager.getInstance(context)
        for (id in mgr.getAppWidgetIds(ComponentName(context, KintaiWidget::class.java)))
            updateWidget(context, mgr, id)
    }
}
