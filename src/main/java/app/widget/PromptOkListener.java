/*
 * Handles OK for a JavaScript prompt by answering the pending JsPromptResult with the EditText's
 * text as it stands at click time, so edits made while the dialog is open are included.
 */
package app.widget;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

// prompt の OK です。入力欄の文字も一緒に返します。
public final class PromptOkListener implements DialogInterface.OnClickListener {
    public final JsPromptResult result;
    public final EditText input;

    public PromptOkListener(JsPromptResult result, EditText input) {
        this.result = result;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        result.confirm(input.getText().toString());
    }
}
