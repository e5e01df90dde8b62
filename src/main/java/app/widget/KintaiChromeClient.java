/*
 * Replaces WebView's built-in JavaScript alert, confirm and prompt with AlertDialogs shown on the
 * activity. Each handler returns true to take over the dialog, so every way of closing it must
 * answer result. That is why each dialog gets both click listeners and a cancel listener. Alert
 * uses code 0 for OK and 0 for cancel. Confirm uses 1 for OK, 2 for Cancel and 1 for dismissal.
 * Prompt uses PromptOkListener for OK, 3 for Cancel and 2 for dismissal.
 */
package app.widget;

import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.talvivia.kintai.MainActivity;

import kotlin.jvm.internal.Intrinsics;

// alert/confirm/prompt の方法を変更しています。
public final class KintaiChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public KintaiChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(result, "result");
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton("OK", new JsResultClickListener(result, 0))
                .setOnCancelListener(new JsResultCancelListener(result, 0)).show();
        // Returning true makes WebView wait for result, and the page's script stays blocked until
        // one of the listeners answers it.
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(result, "result");
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton("OK", new JsResultClickListener(result, 1))
                .setNegativeButton("キャンセル", new JsResultClickListener(result, 2))
                .setOnCancelListener(new JsResultCancelListener(result, 1)).show();
        return true;
    }

    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(result, "result");
        EditText input = new EditText(activity);
        // A null default becomes an empty field, so pressing OK without typing returns an empty
        // string rather than null.
        if (defaultValue != null) {
            input.setText(defaultValue);
        } else {
            input.setText("");
        }
        new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setPositiveButton("OK", new PromptOkListener(result, input))
                .setNegativeButton("キャンセル", new JsResultClickListener(result, 3))
                .setOnCancelListener(new JsResultCancelListener(result, 2)).show();
        return true;
    }
}
