/*
 * Gives a WidgetConfig dialog dismissed without a button the same outcomes as its buttons. Type 0
 * or 1 runs complete() and anything else runs finish(), so a dismissal still ends on one of the
 * two paths.
 */
package app.widget;

import android.content.DialogInterface;

import com.talvivia.kintai.WidgetConfig;

public final class WidgetConfigCancelListener implements DialogInterface.OnCancelListener {
    public final int type;
    public final WidgetConfig config;

    public WidgetConfigCancelListener(WidgetConfig config, int type) {
        this.type = type;
        this.config = config;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        // The type code is the same one passed to WidgetConfigClickListener, so a dismissal
        // matches the button it is paired with.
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
