/*
 * Answers a JavaScript dialog that is dismissed without a button, by back press or an outside
 * touch, so the page's script is not left waiting.
 */
package app.widget;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

// ダイアログをキャンセルで閉じた場合も、JsResult を返します。
public final class JsResultCancelListener implements DialogInterface.OnCancelListener {
    public final int type;
    public final JsResult result;

    public JsResultCancelListener(JsResult result, int type) {
        this.type = type;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        // Code 0 (alert) confirms because an alert has only one outcome, code 1 (confirm) cancels
        // so the page gets false, and any other code cancels a prompt, which returns null to the
        // script.
        switch (type) {
            case 0: result.confirm(); return;
            case 1: result.cancel(); return;
            default: ((JsPromptResult) result).cancel();
        }
    }
}
