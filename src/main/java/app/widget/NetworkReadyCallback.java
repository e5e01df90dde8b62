/*
 * Network callback that, each time a network becomes available, posts ActionTask code 5 to the
 * activity's WebView.
 */
package app.widget;

import android.net.ConnectivityManager;
import android.net.Network;

import com.talvivia.kintai.MainActivity;

import kotlin.jvm.internal.Intrinsics;

// ネットワークが使えるようになった時に WebView 側で処理を走らせるコールバックです。
public final class NetworkReadyCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkReadyCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // onAvailable runs on a ConnectivityManager thread, so the work is posted to the WebView's
        // queue instead of touching the WebView here.
        activity.webView.post(new ActionTask(activity, 5));
    }
}
