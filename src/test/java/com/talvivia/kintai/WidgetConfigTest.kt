/*
 * Checks WidgetConfig, the activity that sets up a placed KintaiWidget: the buttons chosen in a
 * list dialog, the grid picked in a second dialog, the result it returns and what it writes to the
 * widget preferences. Each test creates a widget through the AppWidgetManager shadow, starts
 * WidgetConfig with that id and then works the latest AlertDialog by ticking rows, moving
 * NumberPickers and pressing dialog buttons. The chosen button ids are stored comma-joined under
 * w<id>, and the grid as columns,rows under g<id>.
 */
package com.talvivia.kintai

import android.app.Activity
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class WidgetConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Read anew on each use, so it always follows the current AppWidgetManager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    /**
     * A key and buttons are stored only when ids are given, so configure() with no ids leaves no
     * buttons; it returns the widget id and the started activity.
     */
    private fun configure(vararg ids: String): Pair<Int, WidgetConfig> {
        if (ids.isNotEmpty()) context.widgetPrefs().edit().putString("key", "k").putString("buttons", buttons(*ids)).commit()
        val id = widgets.createWidget(KintaiWidget::class.java, R.layout.widget_kintai)
        val intent = Intent(context, WidgetConfig::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        return id to Robolectric.buildActivity(WidgetConfig::class.java, intent).setup().get()
    }

    /**
     * Always the most recently shown dialog, so after the first positive press it is the grid
     * dialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun tick(index: Int) {
        val list = dialog().listView
        // Builds the row view and clicks it the way the list would, which toggles its check and
        // runs the dialog's item listener.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        // Idling lets work posted by the click, such as showing the next dialog, run before the
        // test continues.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first layout order; the tests take the first picker as columns and the second as rows.
     */
    private fun findPickers(view: View): List<NumberPicker> = when (view) {
        is NumberPicker -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { findPickers(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Moves a picker as a user would, so its change listener runs. */
    private fun NumberPicker.pick(value: Int) {
        // Calls the private setValueInternal with notify true, which a plain setValue does not do,
        // so the change listener fires.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(this, value, true)
    }

    /**
     * The grid label is taken as the second child of the dialog's view.
     */
    private fun label() = (shadowOf(dialog()).view as android.view.ViewGroup).getChildAt(1) as TextView

    @Test
    fun chosenButtonsAndGridArePlacedOnTheWidget() {
        val (id, config) = configure("a", "b", "c")
        // Rows a and c are ticked and b is left out.
        tick(0)
        tick(2)
        press(DialogInterface.BUTTON_POSITIVE)
        val (columns, rows) = findPickers(shadowOf(dialog()).view)
        columns.pick(2)
        rows.pick(1)
        press(DialogInterface.BUTTON_POSITIVE)

        // w<id> keeps the ticked ids in list order, and g<id> the 2 columns and 1 row that were
        // picked.
        assertEquals("a,c", context.widgetPrefs().getString("w$id", null))
        assertEquals("2,1", context.widgetPrefs().getString("g$id", null))
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertEquals(id, shadowOf(config).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(config.isFinishing)
        // Takes every button text on the widget and keeps those whose grandparent is visible,
        // which are the cells actually shown.
        val shown = widgets.getViewFor(id).all(R.id.w_txt).map { it as TextView }
            .filter { (it.parent.parent as View).visibility == View.VISIBLE }.map { it.text.toString() }
        assertEquals(listOf("名a", "名c"), shown)
    }

    @Test
    fun gridLabelFollowsThePickersAndOneRowStoresTheCount() {
        val (id, config) = configure("a", "b", "c")
        // A stored 3,2 grid seeds the pickers, as the first label shows.
        context.widgetPrefs().edit().putString("g$id", "3,2").commit()
        press(DialogInterface.BUTTON_POSITIVE)
        val (columns, rows) = findPickers(shadowOf(dialog()).view)
        // The label is columns × rows = cells, followed by the number of configured buttons, here
        // 3.
        assertEquals("3 × 2 = 6マス（ボタン 3個）", label().text.toString())
        rows.pick(2)
        columns.pick(1)
        // After rows 2 and columns 1 the label reads 1 × 2 = 2, and the button count is still 3.
        assertEquals("1 × 2 = 2マス（ボタン 3個）", label().text.toString())
        // Neutral stores 3 columns and 1 row, one row for all three buttons, whatever the pickers
        // show, and writes no w<id>.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("3,1", context.widgetPrefs().getString("g$id", null))
        assertNull(context.widgetPrefs().getString("w$id", null))
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
    }

    @Test
    fun aTwentyFirstTickIsUndoneAndCancelLeavesTheWidgetUnplaced() {
        // 21 buttons, b0 to b20, one more than the limit.
        val (id, config) = configure(*Array(21) { "b$it" })
        for (i in 0 until 21) tick(i)
        // The 21st tick shows this toast and is unchecked again, which leaves 20 checked.
        assertEquals("20個までです", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog().listView.isItemChecked(20))
        assertEquals(20, dialog().listView.checkedItemCount)

        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).resultCode)
        assertTrue(config.isFinishing)
        // Cancelling stores no grid for the widget.
        assertNull(context.widgetPrefs().getString("g$id", null))
    }

    @Test
    fun withNoButtonsConfirmingPlacesTheWidgetWithItsGuide() {
        val (id, config) = configure()
        // With no buttons the first dialog has a non-empty message.
        assertTrue(shadowOf(dialog()).message.isNotEmpty())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        // Confirming still places the widget, and the widget shows its w_empty view.
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.w_empty)!!.visibility)
    }

    @Test
    fun placedWidgetCanBeSetUpAgainFromTheHomeScreen() {
        // The receiver's meta-data names the provider XML that is read below.
        val receiver = context.packageManager.getReceiverInfo(
            ComponentName(context, KintaiWidget::class.java), PackageManager.GET_META_DATA)
        val xml = context.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Skips ahead to the first start tag, which is the provider's root element.
        while (xml.next() != XmlPullParser.START_TAG) continue
        val android = "http://schemas.android.com/apk/res/android"
        assertEquals(WidgetConfig::class.java.name, xml.getAttributeValue(android, "configure"))
        val features = xml.getAttributeIntValue(android, "widgetFeatures", 0)
        // Only the reconfigurable bit is checked, so other feature flags may be set as well.
        assertEquals(AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE, features and AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE)
    }
}
