/*
 * Job 4711, scheduled by WidgetStore.scheduleFlush when a sync fails: retries the outbox sync on a
 * worker thread through DeferredAction kind 1, which finishes the job.
 */
package com.talvivia.kintai

import android.app.job.JobParameters
import android.app.job.JobService
import app.widget.DeferredAction

class FlushJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Thread(DeferredAction(this, params, 1)).start()
        return true
    }

    // Stopped before the outbox was sent: ask for a retry.
    override fun onStopJob(params: JobParameters): Boolean = true
}
