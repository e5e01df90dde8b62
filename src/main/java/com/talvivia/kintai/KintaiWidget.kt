/*
 * The home-screen widget. onUpdate draws each placed widget through WidgetStore.updateWidget, and
 * the PUNCH broadcast that a cell sends (extra "button" = the button id) is handed, with goAsync's
 * PendingResult, to ReceiverWorker on its own thread.
 */
package com.talvivia.kintai

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.widget.ReceiverWorker
import app.widget.WidgetStore
import java.security.SecureRandom

class KintaiWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetStore.updateWidget(context, appWidgetManager, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.talvivia.kintai.PUNCH") {
            super.onReceive(context, intent)
            return
        }
        val button = intent.getStringExtra("button") ?: return
        Thread(ReceiverWorker(context.applicationContext, button, goAsync())).start()
    }

    companion object {
        /** Source of WidgetStore.randomId. */
        @JvmField
        val random = SecureRandom()
    }
}
