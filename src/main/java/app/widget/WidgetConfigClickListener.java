/*
 * Handles a button in WidgetConfig's confirmation dialog by its type code. Codes 0 and 1 both call
 * complete(), and any other code calls finish() without completing.
 */
package app.widget;

import android.content.DialogInterface;

import com.talvivia.kintai.WidgetConfig;

// WidgetConfig の確認ダイアログのボタンです。
public final class WidgetConfigClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final WidgetConfig config;

    public WidgetConfigClickListener(WidgetConfig config, int type) {
        this.type = type;
        this.config = config;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        // Because two codes share the complete() path, two different buttons can end configuration
        // the same way, while the default path only closes the screen.
        switch (type) {
            case 0:
                config.complete();
                return;
            case 1:
                config.complete();
                return;
            default:
                config.finish();
                return;
        }
    }
}
