/*
 * The widget's configure activity. It asks which buttons the widget shows (at most 20, none ticked
 * meaning all), then how to arrange them (ArrangeListener), and places the widget; cancelling the
 * first dialog leaves it unplaced. With no buttons yet it says so and places the widget with its
 * guide.
 */
package com.talvivia.kintai

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.NumberPicker
import android.widget.TextView
import app.widget.ArrangeListener
import app.widget.LimitedChoiceListener
import app.widget.WidgetConfigCancelListener
import app.widget.WidgetConfigClickListener
import app.widget.WidgetStore

class WidgetConfig : Activity() {

    @JvmField
    var widgetId = noWidgetId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, noWidgetId)
        if (widgetId == noWidgetId) {
            finish()
            return
        }
        val list = WidgetStore.buttons(this)
        if (list.isEmpty()) {
            AlertDialog.Builder(this).setMessage("ボタンがまだありません。アプリでボタンを作ると表示されます。")
                .setPositiveButton("OK", WidgetConfigClickListener(this, 0))
                .setOnCancelListener(WidgetConfigCancelListener(this, 1)).show()
            return
        }
        // widgetButtons drops an old-format filter first; without a stored filter none is ticked.
        val shown = WidgetStore.widgetButtons(this, widgetId)
        val filtered = getSharedPreferences("widget", 0).contains("w$widgetId")
        val checked = BooleanArray(list.size) { filtered && list[it] in shown }
        AlertDialog.Builder(this).setTitle("表示するボタン（未選択ならすべて）")
            .setMultiChoiceItems(list.map { it.buttonName }.toTypedArray(), checked, LimitedChoiceListener(checked, this))
            .setPositiveButton("OK", ArrangeListener(list, this, checked))
            .setNegativeButton("キャンセル", WidgetConfigClickListener(this, 2))
            .setOnCancelListener(WidgetConfigCancelListener(this, 2)).show()
    }

    /** Places the widget: redraws it and answers RESULT_OK with its id. */
    fun finishWithWidget() {
        WidgetStore.updateWidget(this, AppWidgetManager.getInstance(this), widgetId)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        finish()
    }

    fun complete() = finishWithWidget()

    companion object {
        const val noWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

        /** Shows the picked grid against the button count, e.g. "3 × 2 = 6マス（ボタン 5個）". */
        @JvmStatic
        fun updateLabel(columnPicker: NumberPicker, rowPicker: NumberPicker, label: TextView, count: Int) {
            val cols = columnPicker.value
            val rows = rowPicker.value
            label.text = "$cols × $rows = ${cols * rows}マス（ボタン ${count}個）"
        }
    }
}
