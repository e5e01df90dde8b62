/*
 * Recomputes the grid label whenever either picker changes by passing both pickers, the label and
 * the fixed button count to WidgetConfig.updateLabel.
 */
package app.widget;

import android.widget.NumberPicker;
import android.widget.TextView;

import com.talvivia.kintai.WidgetConfig;

public final class PickerChangeListener implements NumberPicker.OnValueChangeListener {
    public final int mode;
    /**
     * This is the button count fixed when the dialog was built; it stays the same while the
     * pickers move.
     */
    public final int count;
    public final NumberPicker columnPicker;
    public final NumberPicker rowPicker;
    public final TextView label;

    public PickerChangeListener(NumberPicker columnPicker, NumberPicker rowPicker, TextView label, int count, int mode) {
        this.mode = mode;
        this.columnPicker = columnPicker;
        this.rowPicker = rowPicker;
        this.label = label;
        this.count = count;
    }

    @Override // android.widget.NumberPicker.OnValueChangeListener
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Both modes make the same call, so the label always reflects both pickers' current
        // values, whichever picker moved.
        switch (this.mode) {
            case 0:
                WidgetConfig.updateLabel(this.columnPicker, this.rowPicker, this.label, this.count);
                return;
            default:
                WidgetConfig.updateLabel(this.columnPicker, this.rowPicker, this.label, this.count);
                return;
        }
    }
}
