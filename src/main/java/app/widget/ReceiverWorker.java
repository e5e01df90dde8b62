/*
 * Calls WidgetStore.punch with the stored context and button id, then finishes the stored
 * PendingResult, letting a receiver hand its work to another thread while the broadcast stays
 * open.
 */
package app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class ReceiverWorker implements Runnable {
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final String buttonId;

    public ReceiverWorker(Context context, String buttonId, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.buttonId = buttonId;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        try {
            WidgetStore.punch(context, buttonId);
        } finally {
            // finish runs even if punch throws, so the broadcast is always released.
            pendingResult.finish();
        }
    }
}
