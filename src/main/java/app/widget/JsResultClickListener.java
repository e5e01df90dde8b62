/*
 * Maps a dialog button press to the answer for a pending JavaScript dialog, chosen by the type
 * code that KintaiChromeClient passes in.
 */
package app.widget;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

// alert/confirm/prompt の OK / キャンセルボタンを JsResult に返します。
public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final JsResult result;

    public JsResultClickListener(JsResult result, int type) {
        this.type = type;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        // Codes 0 (alert OK) and 1 (confirm OK) both confirm, and 2 (confirm Cancel) cancels. Any
        // other code is prompt Cancel, and then result must be a JsPromptResult or the cast fails.
        switch (type) {
            case 0: result.confirm(); return;
            case 1: result.confirm(); return;
            case 2: result.cancel(); return;
            default: ((JsPromptResult) result).cancel(); return;
        }
    }
}
