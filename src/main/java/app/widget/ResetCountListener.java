/*
 * Saves a single-row grid sized to the button count, ignoring whatever the pickers show, and then
 * closes the setup screen.
 */
package app.widget;

import android.content.DialogInterface;

import com.talvivia.kintai.WidgetConfig;

import kotlin.ranges.RangesKt;

public final class ResetCountListener implements DialogInterface.OnClickListener {
    public final WidgetConfig widgetConfig;
    public final int count;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        WidgetConfig widgetConfig = this.widgetConfig;
        int widgetId = widgetConfig.widgetId;
        // The count is clamped to the pickers' 1 to 20 range, so 25 buttons store "20,1" and 0
        // buttons store "1,1".
        int columns = RangesKt.coerceIn(this.count, 1, 20);
        widgetConfig.getSharedPreferences("widget", 0).edit().putString("g" + widgetId, columns + ",1").apply();
        widgetConfig.finishWithWidget();
    }

    public ResetCountListener(WidgetConfig widgetConfig, int count) {
        this.widgetConfig = widgetConfig;
        this.count = count;
    }
}
