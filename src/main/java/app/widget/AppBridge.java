/*
 * Exposes methods to page JavaScript through @JavascriptInterface. These calls arrive on a WebView
 * background thread, so UI work is posted with runOnUiThread, and results go back as JSON strings
 * or primitives. State is shared with the widgets and the background job through the "widget" and
 * "auto" SharedPreferences. setState and setLast write the widget inputs and refresh all widgets,
 * setState also registers or cancels the periodic AutoJob, and takePunches drains WidgetStore's
 * pending list.
 */
package app.widget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.talvivia.kintai.AutoJob;
import com.talvivia.kintai.MainActivity;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.collections.IntIterator;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// WebView の JS から呼び出せる関数です。
public final class AppBridge {
    /**
     * The activity supplies the application context and UI-thread posting, and acts as the Context
     * for MediaStore writes.
     */
    public final MainActivity activity;

    public AppBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final int autoImport() {
        try {
            Context applicationContext = activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            return UsageTracker.INSTANCE.recordUsageSpans(applicationContext);
        } catch (Exception unused) {
            return 0;
        }
    }

    @JavascriptInterface
    public final String autoStatus() throws JSONException {
        boolean enabled;
        boolean a11y = false;
        Context applicationContext = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        JSONObject status = new JSONObject().put("usage", UsageTracker.hasUsageAccess(applicationContext));
        // The setting holds colon-separated flattened component names, such as
        // "pkg/.Svc:other/.X". Entries that don't parse give null and never match, and a null
        // setting leaves a11y false.
        String string = Settings.Secure.getString(applicationContext.getContentResolver(), "enabled_accessibility_services");
        if (string != null) {
            List split = StringsKt.split(string, new char[]{':'}, false, 0);
            enabled = false;
            if (!split.isEmpty()) {
                Iterator iterator = split.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    ComponentName unflattenFromString = ComponentName.unflattenFromString((String) iterator.next());
                    if (Intrinsics.areEqual(unflattenFromString != null ? unflattenFromString.getPackageName() : null, applicationContext.getPackageName())) {
                        enabled = true;
                        break;
                    }
                }
            }
            a11y = enabled;
        }
        String json = status.put("a11y", a11y).toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final void copy(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // Bridge calls run off the UI thread, so the text goes to DeferredAction code 3, which
        // runs on the UI thread.
        activity.runOnUiThread(new DeferredAction(activity, text, 3));
    }

    @JavascriptInterface
    public final String listApps() throws JSONException {
        Context applicationContext = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        PackageManager pm = applicationContext.getPackageManager();
        JSONArray arr = new JSONArray();
        HashSet seen = new HashSet();
        Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        Intrinsics.checkNotNullExpressionValue(infos, "queryIntentActivities(...)");
        for (ResolveInfo info : (List<ResolveInfo>) CollectionsKt.sortedWith(infos, new LabelComparator(pm))) {
            String pkg = info.activityInfo.packageName;
            // seen.add is false for a package already listed, so an app with several launcher
            // activities appears once, named by whichever of its activities sorted first.
            if (!Intrinsics.areEqual(pkg, applicationContext.getPackageName()) && seen.add(pkg)) {
                arr.put(new JSONObject().put("pkg", pkg).put("name", info.loadLabel(pm).toString()));
            }
        }
        String json = arr.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final String listGroups() throws JSONException {
        Context applicationContext = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        Iterable groups = UsageTracker.queryGroups(applicationContext);
        String json = null;
        if (groups != null) {
            JSONArray arr = new JSONArray();
            Iterator it = groups.iterator();
            while (it.hasNext()) {
                PackageGroup packageGroup = (PackageGroup) it.next();
                arr.put(new JSONObject().put("id", packageGroup.groupId).put("name", packageGroup.groupName).put("n", packageGroup.packages.size()));
            }
            json = arr.toString();
        }
        return json == null ? "" : json;
    }

    @JavascriptInterface
    public final void openA11ySettings() {
        // Each open* method posts ActionTask with a different code to the UI thread: 4 here, 3 for
        // openAppInfo and 2 for openUsageSettings.
        activity.runOnUiThread(new ActionTask(activity, 4));
    }

    @JavascriptInterface
    public final void openAppInfo() {
        activity.runOnUiThread(new ActionTask(activity, 3));
    }

    @JavascriptInterface
    public final void openUsageSettings() {
        activity.runOnUiThread(new ActionTask(activity, 2));
    }

    @JavascriptInterface
    public final boolean saveText(String name, String mimeType, String content) {
        Context context = activity;
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mimeType, "mime");
        Intrinsics.checkNotNullParameter(content, "text");
        try {
            ContentValues values = new ContentValues();
            values.put("_display_name", name);
            values.put("mime_type", mimeType);
            // While is_pending is 1, other apps don't see the half-written entry; the update after
            // writing makes it visible.
            values.put("is_pending", 1);
            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            Intrinsics.checkNotNull(outputStream);
            try {
                byte[] bytes = content.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                outputStream.write(bytes);
            } catch (Throwable th) {
                // closeFinally closes the stream and keeps the write error as the primary
                // exception if close also fails.
                CloseableKt.closeFinally(outputStream, th);
                throw th;
            }
            CloseableKt.closeFinally(outputStream, null);
            values.clear();
            values.put("is_pending", 0);
            context.getContentResolver().update(uri, values, null, null);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    @JavascriptInterface
    public final void setLast(String json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        Context applicationContext = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("widget", 0);
        // Identical JSON returns early, skipping both the prune and the widget refresh.
        if (Intrinsics.areEqual(sharedPreferences.getString("applast", null), json)) {
            return;
        }
        JSONArray jSONArray = null;
        try {
            // Malformed JSON or a missing "known" array leaves knownIds empty, so only the age
            // filter applies.
            jSONArray = new JSONObject(json).optJSONArray("known");
        } catch (Exception unused) {
        }
        Set knownIds;
        if (jSONArray == null) {
            knownIds = EmptySet.INSTANCE;
        } else {
            IntRange indices = RangesKt.until(0, jSONArray.length());
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            IntIterator it = indices.iterator();
            while (it.hasNext()) {
                arrayList.add(jSONArray.optString(it.nextInt()));
            }
            knownIds = CollectionsKt.toSet(arrayList);
        }
        // The read, filter and write of "mine" happen under WidgetStore.lock, so nothing else
        // holding the lock can change the list between the read and the commit.
        synchronized (WidgetStore.lock) {
            // 2592000000 ms is 30 days. For example, an entry stamped 31 days ago has a time below
            // this cutoff and is dropped.
            long cutoff = System.currentTimeMillis() - 2592000000L;
            JSONArray history;
            try {
                // A stored list that can't be parsed is treated as empty, and the commit then
                // overwrites it with [].
                history = new JSONArray(applicationContext.getSharedPreferences("widget", 0).getString("mine", "[]"));
            } catch (Exception unused2) {
                history = new JSONArray();
            }
            JSONArray arr = new JSONArray();
            int length = history.length();
            for (int i = 0; i < length; i++) {
                JSONObject entry = history.getJSONObject(i);
                // A missing time reads as 0, which is always below the cutoff, so entries without
                // a time are dropped.
                if (!knownIds.contains(entry.optString("id")) && entry.optLong("time") > cutoff) {
                    arr.put(entry);
                }
            }
            // commit writes synchronously, so both keys are saved before the widgets are
            // refreshed.
            sharedPreferences.edit().putString("applast", json).putString("mine", arr.toString()).commit();
        }
        WidgetStore.updateAllWidgets(applicationContext);
    }

    @JavascriptInterface
    public final void setState(String key, String buttonsJson) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(buttonsJson, "buttonsJson");
        Context applicationContext = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("widget", 0);
        // If both key and buttons are unchanged, the method returns early, so repeated calls
        // neither refresh widgets nor touch the job.
        if (Intrinsics.areEqual(sharedPreferences.getString("key", null), key) && Intrinsics.areEqual(sharedPreferences.getString("buttons", null), buttonsJson)) {
            return;
        }
        sharedPreferences.edit().putString("key", key).putString("buttons", buttonsJson).commit();
        WidgetStore.updateAllWidgets(applicationContext);
        // 自動打刻のルールがある場合だけジョブを登録し、ない場合は破棄する。
        JobScheduler js = applicationContext.getSystemService(JobScheduler.class);
        // Without a JobScheduler the job sync is skipped, but prefs and widgets are already
        // updated by this point.
        if (js == null) return;
        List loadButtons = WidgetStore.loadButtons(applicationContext);
        boolean rules = false;
        if (!loadButtons.isEmpty()) {
            Iterator it = loadButtons.iterator();
            while (true) {
                if (!it.hasNext()) break;
                ButtonEntry button = (ButtonEntry) it.next();
                // A button has rules if any of its apps, urls or groups lists is non-empty, and
                // one such button is enough.
                if (!button.getApps().isEmpty() || !button.getUrls().isEmpty() || !button.getGroups().isEmpty()) {
                    rules = true;
                    break;
                }
            }
        }
        if (rules) {
            // until and cursor are set to the current time only on first enable, so an existing
            // tracking window survives later setState calls.
            if (!applicationContext.getSharedPreferences("auto", 0).contains("until")) {
                long now = System.currentTimeMillis();
                SharedPreferences sharedPreferences2 = applicationContext.getSharedPreferences("auto", 0);
                sharedPreferences2.edit().putLong("until", now).putLong("cursor", now).apply();
            }
            // The job is scheduled only when none with this id is pending, because scheduling
            // again would replace it and restart its period. 14400000 ms is 4 hours, and
            // setPersisted keeps the job across reboots.
            if (js.getPendingJob(4712) == null) {
                js.schedule(new JobInfo.Builder(4712, new ComponentName(applicationContext, AutoJob.class)).setPeriodic(14400000L).setPersisted(true).build());
                return;
            }
            return;
        }
        // With no rules left the job is cancelled and both markers are removed, so enabling rules
        // again later starts from a fresh time.
        js.cancel(4712);
        SharedPreferences sharedPreferences3 = applicationContext.getSharedPreferences("auto", 0);
        sharedPreferences3.edit().remove("cursor").remove("until").apply();
    }

    @JavascriptInterface
    public final String takePunches() throws JSONException {
        Context applicationContext = activity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        JSONArray punches = WidgetStore.loadPending(applicationContext);
        if (punches.length() > 0) {
            IntRange indices = RangesKt.until(0, punches.length());
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            IntIterator it = indices.iterator();
            while (it.hasNext()) {
                arrayList.add(punches.getJSONObject(it.nextInt()).optString("id"));
            }
            WidgetStore.removePending(applicationContext, CollectionsKt.toSet(arrayList));
        }
        String json = punches.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }
}
