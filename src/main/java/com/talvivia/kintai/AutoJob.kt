/*
 * Job 4712, the periodic job that AppBridge.setState schedules while any button has automatic
 * rules: imports usage and URL spans, then syncs, on a worker thread through DeferredAction kind 0.
 */
package com.talvivia.kintai

import android.app.job.JobParameters
import android.app.job.JobService
import app.widget.DeferredAction

class AutoJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        Thread(DeferredAction(this, params, 0)).start()
        return true
    }

    // The job is periodic, so the next period picks up what this run left.
    override fun onStopJob(params: JobParameters): Boolean = false
}
