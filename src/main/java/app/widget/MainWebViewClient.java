/*
 * Steers the main WebView's requests and renderer failures. shouldInterceptRequest serves the page
 * itself for GET requests to the app's own host. It reads the activity's saved indexFile when that
 * file exists and the bundled asset otherwise, and lets every other request go to the network.
 * shouldOverrideUrlLoading keeps own-host and sub-frame navigation inside the WebView and sends
 * other top-level http(s) links to an external browser. If the renderer dies, the activity is
 * recreated instead of the app crashing.
 */
package app.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talvivia.kintai.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

public final class MainWebViewClient extends WebViewClient {
    /**
     * The owning activity is used for recreation, for asset access, for the saved index file and
     * as the Context for launching intents and toasts.
     */
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    // Android WebViewのレンダラープロセスが消えた場合、全体をクラッシュさせずに済ませる。
    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        // Returning true below tells the system the loss was handled, so the app process is not
        // killed, and recreate rebuilds the activity.
        activity.recreate();
        return true;
    }

    // 自ホストへの GET で / か index.html の場合、ローカルの index.html を返す。
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(request, "request");
            Uri url = request.getUrl();
            if (!Intrinsics.areEqual(request.getMethod(), "GET") || !Intrinsics.areEqual(url.getHost(), "app.example")) {
                // Returning null lets WebView load the request normally, so POSTs and requests to
                // other hosts are never served locally.
                return null;
            }
            String path = url.getPath();
            // Stripping the leading slash maps the root to an empty name: a path of "/" or null
            // becomes "", and "/index.html" becomes "index.html".
            String file = StringsKt.removePrefix(path == null ? "/" : path, "/");
            if (file.startsWith("api")) {
                return null;
            }
            // Only the root and index.html are served locally; any other path, such as a script or
            // image, still loads from the network.
            if (!file.equals("") && !file.equals("index.html")) {
                return null;
            }
            // 保存済みのファイルがあればそれを、なければ同梱の assets を使う。
            InputStream stream;
            if (((File) activity.indexFile.getValue()).exists()) {
                stream = new FileInputStream((File) activity.indexFile.getValue());
            } else {
                stream = activity.getAssets().open("www/index.html");
            }
            Intrinsics.checkNotNull(stream);
            // no-store keeps WebView from caching the page, so each load reads the file or asset
            // again. The stream is handed to the response, which reads from it.
            Map<String, String> headers = Collections.singletonMap("Cache-Control", "no-store");
            Intrinsics.checkNotNullExpressionValue(headers, "singletonMap(...)");
            return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers, stream);
        } catch (IOException e) {
            // A failure to open the file or asset is rethrown unchecked, so it leaves the callback
            // instead of falling back to the network.
            throw MainWebViewClient.<RuntimeException>sneakyThrow(e);
        }
    }

    // 他ドメインのURLが指定された場合、URLスキームの種類に応じて適切に処理する。
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Uri url = request.getUrl();
        // Sub-frame loads and own-host navigation return false, so WebView loads them itself.
        if (!request.isForMainFrame() || Intrinsics.areEqual(url.getHost(), "app.example")) return false;
        if (Intrinsics.areEqual(url.getScheme(), "https") || Intrinsics.areEqual(url.getScheme(), "http")) {
            Context context = activity;
            try {
                // The BROWSABLE category limits the targets to activities that accept links opened
                // from a browser.
                context.startActivity(new Intent("android.intent.action.VIEW", url)
                        .addCategory("android.intent.category.BROWSABLE"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "ブラウザが見つかりません", Toast.LENGTH_LONG).show();
            }
        }
        // True is returned for every other scheme as well, so a non-http link is consumed without
        // being loaded in the WebView.
        return true;
    }

    // チェック例外を宣言なしでそのまま投げ直す。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
