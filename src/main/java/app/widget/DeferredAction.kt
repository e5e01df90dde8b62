/*
 * Runs one of four deferred actions chosen by kind, where payload carries either the job
 * parameters or the text to show or copy. Both job kinds always reach jobFinished so the job is
 * released; the flush kind asks for a reschedule whenever sync returns false.
 */
package app.widget

import android.app.job.JobParameters
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import com.talvivia.kintai.AutoJob
import com.talvivia.kintai.FlushJob
import com.talvivia.kintai.MainActivity

/** kind: 0=AutoJobの処理と完了通知, 1=FlushJobの同期と完了通知, 2=トースト表示, その他=クリップボードへコピー */
class DeferredAction(val context: Context, val payload: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Import and sync errors are swallowed so jobFinished is still reached, without
            // requesting a reschedule.
            0 -> { val s = context as AutoJob; try { UsageTracker.INSTANCE.recordUsageSpans(s.applicationContext); WidgetStore.sync(s.applicationContext) } catch (e: Exception) {}; s.jobFinished(payload as JobParameters, false) }
            1 -> { val s = context as FlushJob; s.jobFinished(payload as JobParameters, !WidgetStore.sync(s)) }
            2 -> Toast.makeText(context.applicationContext, payload as String, Toast.LENGTH_SHORT).show()
            else -> ((context as MainActivity).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("勤怠", payload as String))
        }
    }
}
