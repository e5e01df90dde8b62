/*
 * Drives a two-step widget setup dialog flow. In mode 0 it turns the checked button list into a
 * stored filter, picks a starting grid size and opens a second dialog with two pickers. In mode 1
 * it saves the picked grid and closes the setup screen. The mode-0 instance creates the mode-1
 * instance as the second dialog's positive-button handler and passes it its own pickers, so the
 * two modes run in that order. Both modes write to the "widget" preferences keyed by widget id:
 * "w" plus the id holds the button filter, and "g" plus the id holds the grid as "columns,rows".
 */
package app.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.data.ObjectPair;

import com.talvivia.kintai.WidgetConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class ArrangeListener implements DialogInterface.OnClickListener {
    /**
     * 0 handles the button-selection result and 1 handles the grid-size result; the value decides
     * how primary and secondary are cast in onClick.
     */
    public final int mode;
    public final WidgetConfig widgetConfig;
    /**
     * Holds the button list in mode 0 and the column picker in mode 1; secondary likewise holds
     * the checked array or the row picker.
     */
    public final Object primary;
    public final Object secondary;

    /**
     * The checked array is indexed by list position, so it must be at least as long as the list.
     */
    public ArrangeListener(List list, WidgetConfig widgetConfig, boolean[] checked) {
        this.mode = 0;
        this.primary = list;
        this.widgetConfig = widgetConfig;
        this.secondary = checked;
    }

    public ArrangeListener(WidgetConfig widgetConfig, NumberPicker columnPicker, NumberPicker rowPicker) {
        this.mode = 1;
        this.widgetConfig = widgetConfig;
        this.primary = columnPicker;
        this.secondary = rowPicker;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object secondValue = this.secondary;
        Object firstValue = this.primary;
        WidgetConfig widgetConfig = this.widgetConfig;
        switch (this.mode) {
            case 0:
                List list = (List) firstValue;
                boolean[] checked = (boolean[]) secondValue;
                // Walks every list index from 0 through size-1, keeps those whose checked flag is
                // set, then maps them to button ids in list order.
                IntProgression indices = new IntRange(0, list.size() - 1);
                Collection selected = new ArrayList();
                Iterator it = indices.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (checked[((Number) next).intValue()]) {
                        selected.add(next);
                    }
                }
                Iterable<Number> selectedIndices = selected;
                Collection ids = new ArrayList(CollectionsKt.collectionSizeOrDefault(selectedIndices, 10));
                for (Number number : selectedIndices) {
                    ids.add(((ButtonEntry) list.get(number.intValue())).buttonId);
                }
                List chosenIds = (List) ids;
                int widgetId = widgetConfig.widgetId;
                // A filter is only stored when some, but not all, buttons are chosen
                List storedIds = (chosenIds.size() != list.size()) && (!chosenIds.isEmpty()) ? chosenIds : null;
                if (storedIds == null) {
                    widgetConfig.getSharedPreferences("widget", 0).edit().remove("w" + widgetId).apply();
                } else {
                    widgetConfig.getSharedPreferences("widget", 0).edit().putString("w" + widgetId, String.join(",", storedIds)).apply();
                }
                // With nothing checked the widget counts every button, capped at 20: 30 buttons
                // with none checked gives 20, and three checked gives 3.
                int buttonCount = chosenIds.isEmpty() ? Math.min(list.size(), 20) : chosenIds.size();
                float density = widgetConfig.getResources().getDisplayMetrics().density;
                // When a grid is already saved, the start size comes from
                // WidgetStore.backupGridSize with the new count. Otherwise the default is one row
                // holding every button: 7 buttons gives 7 by 1, and a count of 0 still gives 1 by
                // 1.
                ObjectPair gridSize = widgetConfig.getSharedPreferences("widget", 0).getString("g" + widgetConfig.widgetId, null) != null ? WidgetStore.backupGridSize(widgetConfig, widgetConfig.widgetId, buttonCount) : new ObjectPair(Integer.valueOf(buttonCount < 1 ? 1 : buttonCount), 1);
                int columns = ((Number) gridSize.first).intValue();
                int rows = ((Number) gridSize.second).intValue();
                TextView textView = new TextView(widgetConfig);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, (int) (density * 8.0f), 0, 0);
                NumberPicker numberPicker = new NumberPicker(widgetConfig);
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(20);
                // Both pickers run from 1 to 20 without wrapping, so a start value outside that
                // range is clamped; 25 columns shows as 20.
                numberPicker.setValue(RangesKt.coerceIn(columns, 1, 20));
                numberPicker.setWrapSelectorWheel(false);
                NumberPicker numberPicker2 = new NumberPicker(widgetConfig);
                numberPicker2.setMinValue(1);
                numberPicker2.setMaxValue(20);
                numberPicker2.setValue(RangesKt.coerceIn(rows, 1, 20));
                numberPicker2.setWrapSelectorWheel(false);
                // Each listener gets both pickers and the label, so a change on either side
                // refreshes the label from the two current values and the button count.
                numberPicker.setOnValueChangedListener(new PickerChangeListener(numberPicker, numberPicker2, textView, buttonCount, 0));
                numberPicker2.setOnValueChangedListener(new PickerChangeListener(numberPicker, numberPicker2, textView, buttonCount, 1));
                // Fills the label once before the dialog shows, because the listeners only fire on
                // later changes.
                WidgetConfig.updateLabel(numberPicker, numberPicker2, textView, buttonCount);
                LinearLayout linearLayout = new LinearLayout(widgetConfig);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // Sizes are in dp and multiplied by the display density to get pixels; at density
                // 2.0 the side padding is 40 px.
                linearLayout.setPadding((int) (20 * density), (int) (density * 12.0f), (int) (density * 20.0f), 0);
                LinearLayout linearLayout2 = new LinearLayout(widgetConfig);
                // The horizontal row places the column box, the separator and the row box side by
                // side, and the vertical outer layout stacks that row above the label.
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout2.setGravity(Gravity.CENTER);
                LinearLayout linearLayout3 = new LinearLayout(widgetConfig);
                linearLayout3.setOrientation(LinearLayout.VERTICAL);
                linearLayout3.setGravity(Gravity.CENTER_HORIZONTAL);
                TextView textView2 = new TextView(widgetConfig);
                textView2.setText("横（個）");
                textView2.setGravity(Gravity.CENTER);
                textView2.setTextSize(15.0f);
                linearLayout3.addView(textView2);
                linearLayout3.addView(numberPicker);
                linearLayout2.addView(linearLayout3);
                TextView textView3 = new TextView(widgetConfig);
                textView3.setText("×");
                textView3.setGravity(Gravity.CENTER);
                textView3.setTextSize(15.0f);
                textView3.setPadding((int) (density * 18.0f), 0, (int) (density * 18.0f), 0);
                linearLayout2.addView(textView3);
                LinearLayout linearLayout4 = new LinearLayout(widgetConfig);
                linearLayout4.setOrientation(LinearLayout.VERTICAL);
                linearLayout4.setGravity(Gravity.CENTER_HORIZONTAL);
                TextView textView4 = new TextView(widgetConfig);
                textView4.setText("縦（段）");
                textView4.setGravity(Gravity.CENTER);
                textView4.setTextSize(15.0f);
                linearLayout4.addView(textView4);
                linearLayout4.addView(numberPicker2);
                linearLayout2.addView(linearLayout4);
                linearLayout.addView(linearLayout2);
                linearLayout.addView(textView);
                // The positive button saves the picked grid through a mode-1 listener holding
                // these same pickers; the neutral button hands the button count to
                // ResetCountListener.
                new AlertDialog.Builder(widgetConfig).setTitle("並べ方").setView(linearLayout).setPositiveButton("決定", new ArrangeListener(widgetConfig, numberPicker, numberPicker2)).setNeutralButton("横一列", new ResetCountListener(widgetConfig, buttonCount)).setNegativeButton("やめる", new WidgetConfigClickListener(widgetConfig, 1)).setOnCancelListener(new WidgetConfigCancelListener(widgetConfig, 0)).show();
                return;
            default:
                int targetId = widgetConfig.widgetId;
                // The pickers are read only on confirmation, so scrolling them never reaches
                // storage by itself.
                int value = ((NumberPicker) firstValue).getValue();
                int value2 = ((NumberPicker) secondValue).getValue();
                // 4 columns and 2 rows are stored as "4,2" under "g" plus the widget id, replacing
                // any earlier grid.
                widgetConfig.getSharedPreferences("widget", 0).edit().putString("g" + targetId, value + "," + value2).apply();
                widgetConfig.finishWithWidget();
                return;
        }
    }
}
