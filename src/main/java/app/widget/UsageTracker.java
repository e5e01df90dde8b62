/*
 * Turns app-usage events and a logged URL history into start and end records for the user's
 * buttons. recordUsageSpans maps packages to buttons directly and through launcher groups from
 * queryGroups, pairs activity resume events with pause or stop events since a stored cursor into
 * per-package intervals, splits browser intervals by the log that logUrl keeps, merges nearby
 * intervals per button and appends the records to the pending list. Run state lives in the "auto"
 * preferences under "until", "cursor", "urlnow" and "urllog", and lock orders access to the URL
 * log between logUrl and recordUsageSpans.
 */
package app.widget;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.talvivia.kintai.UrlWatch;

import app.data.ObjectPair;
import app.data.StringLongTriple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsageTracker {
    /**
     * Foreground intervals of these packages are also attributed to buttons through the URL log;
     * the LinkedHashSet keeps the listed order.
     */
    public static final LinkedHashSet browserPackages;
    public static final UsageTracker INSTANCE = new UsageTracker();
    /**
     * Rows from this provider are read with a long id in column 0, a name in column 1 and
     * newline-separated package names in column 2.
     */
    public static final Uri groupsUri = Uri.parse("content://com.example.matomehome.groups");
    /**
     * Shared by logUrl and recordUsageSpans so the URL log is not read while another thread is
     * between loading and saving it.
     */
    public static final Object lock = new Object();

    static {
        String[] names = {"com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary"};
        LinkedHashSet set = new LinkedHashSet<>(MapsKt.mapCapacity(4));
        for (int index = 0; index < 4; index++) {
            set.add(names[index]);
        }
        browserPackages = set;
    }

    /**
     * For each entry of currentUrl.element whose button id names a button in list, adds a span
     * from segmentStart.element to end, with the text after the separator as source; only the first
     * matching button counts per entry. An empty URL text or an end not after segmentStart.element,
     * such as 5000..5000, adds nothing.
     */
    public static final void addSpansForSegment(Ref.ObjectRef<String> currentUrl, Ref.LongRef segmentStart, List list, ArrayList arrayList, long end) {
        String str = currentUrl.element;
        if (str.length() == 0 || end <= segmentStart.element) {
            return;
        }
        // Each entry has the form "<button id>=<matched rule>"
        List<String> entries = StringsKt.split(str, new char[]{';'}, false, 0);
        for (String str2 : entries) {
            // Entries with no separator, or with it at index 0 and so an empty id, are skipped.
            int indexOf = str2.indexOf('=');
            if (indexOf > 0) {
                String substring = str2.substring(0, indexOf);
                if (!list.isEmpty()) {
                    Iterator it = list.iterator();
                    while (true) {
                        if (it.hasNext()) {
                            if (((ButtonEntry) it.next()).buttonId.equals(substring)) {
                                arrayList.add(new TimeSpan(substring, segmentStart.element, end, str2.substring(indexOf + 1)));
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the open interval of package str at time. Its start is removed whether or not a span is
     * produced, and a span is added only when time is strictly later, so a start and end in the
     * same millisecond leave nothing; a package with no open start is ignored.
     */
    public static final void closeSpan(HashMap hashMap, ArrayList arrayList, String str, long time) {
        Long l = (Long) hashMap.remove(str);
        if (l != null) {
            long longValue = l.longValue();
            if (time > longValue) {
                arrayList.add(new StringLongTriple(str, Long.valueOf(longValue), Long.valueOf(time)));
            }
        }
    }

    /**
     * Builds the URL tag that addSpansForSegment later reads: one "id=rule" entry per button whose
     * url rules match, with at most one rule per button, the first accepted in list order. Returns
     * "" when the normalized URL is blank or no button matches.
     */
    public static String findUrlSource(UrlWatch context, String str) {
        // Locale.ROOT keeps the lower-casing the same whatever the device language.
        String lowerCase = str.toLowerCase(Locale.ROOT);
        String stripped = StringsKt.removePrefix(StringsKt.removePrefix(StringsKt.removePrefix(lowerCase, "https://"), "http://"), "www.");
        if (StringsKt.isBlank(stripped)) {
            return "";
        }
        List<ButtonEntry> snapshot = WidgetStore.loadButtons(context);
        ArrayList<String> tmp = new ArrayList<>();
        for (ButtonEntry btn : snapshot) {
            String matchedRule = null;
            for (Object rule : btn.getUrls()) {
                String candidate = (String) rule;
                // Blank rules are skipped, so they never match.
                if (!StringsKt.isBlank(candidate) && StringsKt.contains(stripped, candidate, false)) {
                    matchedRule = candidate;
                    break;
                }
            }
            if (matchedRule != null) {
                tmp.add(btn.buttonId + "=" + matchedRule);
            }
        }
        return String.join(";", tmp);
    }

    /**
     * Falls back to the package name itself when the package is not installed or the lookup
     * throws, so the result is never null.
     */
    public static String getAppLabel(Context context, String str) {
        try {
            return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(str, 0)).toString();
        } catch (Exception ignored) {
            return str;
        }
    }

    /**
     * Returns null, not an empty list, when the provider is absent, the query throws or reading
     * fails; recordUsageSpans then resolves no group packages.
     */
    public static ArrayList queryGroups(Context context) {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(groupsUri, null, null, null, null);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ignored) {
            return null;
        }
        ArrayList groups;
        try {
            groups = new ArrayList<>();
            while (cursor.moveToNext()) {
                // The id becomes decimal text so it can be looked up against the group ids that
                // buttons hold.
                String id = String.valueOf(cursor.getLong(0));
                String name = cursor.getString(1);
                // Null columns become "", so PackageGroup.hashCode and the package loop never see
                // null.
                if (name == null) {
                    name = "";
                }
                String packageText = cursor.getString(2);
                if (packageText == null) {
                    packageText = "";
                }
                // One package name per line
                ArrayList packages = new ArrayList<>();
                for (Object line : StringsKt.split(packageText, new String[]{"\n"}, false, 0)) {
                    // Blank lines are left out of the package list.
                    if (!StringsKt.isBlank((String) line)) {
                        packages.add(line);
                    }
                }
                groups.add(new PackageGroup(id, name, packages));
            }
        } catch (Throwable failure) {
            try {
                // The cursor goes to closeFinally with the failure on the error path and with null on
                // the success path; anything thrown from either path leads to null.
                CloseableKt.closeFinally(cursor, failure);
                throw failure;
            } catch (Exception ignored) {
                return null;
            }
        }
        try {
            CloseableKt.closeFinally(cursor, null);
            return groups;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Mode 0 is AppOpsManager.MODE_ALLOWED; any other mode, and any exception such as a missing
     * service, reports no access.
     */
    public static boolean hasUsageAccess(Context context) {
        boolean granted = false;
        try {
            if (context.getSystemService(AppOpsManager.class)
                    .unsafeCheckOpNoThrow("android:get_usage_stats", android.os.Process.myUid(),
                    context.getPackageName()) == AppOpsManager.MODE_ALLOWED) {
                granted = true;
            }
        } catch (Exception ignored) {
        }
        return granted;
    }

    /**
     * Records that str became current at time. The log is rewritten only when the stored
     * "urlnow" value differs from str.
     */
    public static void logUrl(UrlWatch context, long time, String str) throws JSONException {
        synchronized (lock) {
            SharedPreferences mPrefs = context.getSharedPreferences("auto", 0);
            if (!Intrinsics.areEqual(mPrefs.getString("urlnow", ""), str)) {
                JSONArray loadUrlLog = loadUrlLog(context);
                // Eight days
                long cutoff = time - 691200000L;
                JSONArray next = new JSONArray();
                int origLen = loadUrlLog.length();
                for (int i = 0; i < origLen; i++) {
                    // Example with cutoff 5 and entries at 1, 2 and 10: 1 is dropped because 2
                    // also precedes the cutoff, 2 is kept as the value current at the cutoff, and
                    // 10 is kept. The final entry is always kept.
                    JSONArray chosenPrevious = loadUrlLog.getJSONArray(i);
                    // Older entries are dropped, except the last one before the cutoff
                    if (chosenPrevious.getLong(0) >= cutoff || i + 1 >= loadUrlLog.length()
                            || loadUrlLog.getJSONArray(i + 1).getLong(0) >= cutoff) {
                        next.put(chosenPrevious);
                    }
                }
                // The new entry goes last, so the log stays in time order as long as callers pass
                // non-decreasing times.
                next.put(new JSONArray().put(time).put(str));
                // apply updates the in-memory preferences at once and writes to disk later, so a
                // read under lock right after this sees the new log.
                mPrefs.edit().putString("urllog", next.toString()).putString("urlnow", str).apply();
            }
        }
    }

    /**
     * A missing key gives "[]" and unparseable text gives an empty array, so callers never get an
     * exception from here.
     */
    public static JSONArray loadUrlLog(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences("auto", 0).getString("urllog", "[]"));
        } catch (Exception unused) {
            return new JSONArray();
        }
    }

    /**
     * Synchronized on the instance so two runs cannot read the same cursor and record the same
     * interval twice. Returns the number of merged spans saved, each as a start and an end record,
     * and returns 0 without moving the cursor when nothing is configured, usage access is missing
     * or the events cannot be read.
     */
    public final synchronized int recordUsageSpans(Context context) throws JSONException {
        List<ButtonEntry> buttons = WidgetStore.loadButtons(context);
        // Maps a package name to the buttons that claim it; each button is stored once per package
        // even if listed twice, in first-seen order.
        HashMap pkgToButtons = new HashMap();
        Iterator buttonIterator = buttons.iterator();
        while (buttonIterator.hasNext()) {
            ButtonEntry btn = (ButtonEntry) buttonIterator.next();
            Iterator it = btn.getApps().iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                Object set = pkgToButtons.get(str);
                if (set == null) {
                    set = new LinkedHashSet();
                    pkgToButtons.put(str, set);
                }
                ((Set) set).add(btn);
            }
        }
        // Packages of the launcher groups that any button refers to
        if (!buttons.isEmpty()) {
            Iterator it = buttons.iterator();
            while (it.hasNext()) {
                if (!((ButtonEntry) it.next()).getGroups().isEmpty()) {
                    // The provider is queried only once, at the first button that has groups; the
                    // loop below then covers every button, and the break ends the search.
                    Iterable groups = queryGroups(context);
                    Map groupsById;
                    if (groups != null) {
                        LinkedHashMap byId = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(groups, 10)), 16));
                        for (Object element : groups) {
                            byId.put(((PackageGroup) element).groupId, element);
                        }
                        groupsById = byId;
                    } else {
                        // Without provider data the empty map serves as the id lookup, and group ids
                        // that find no group are skipped at the null check.
                        groupsById = MapsKt.emptyMap();
                    }
                    Iterator entryIterator = buttons.iterator();
                    while (entryIterator.hasNext()) {
                        ButtonEntry entry = (ButtonEntry) entryIterator.next();
                        Iterator groupIdIterator = entry.getGroups().iterator();
                        while (groupIdIterator.hasNext()) {
                            PackageGroup packageGroup = (PackageGroup) groupsById.get(groupIdIterator.next());
                            if (packageGroup != null) {
                                Iterator packageIterator = packageGroup.packages.iterator();
                                while (packageIterator.hasNext()) {
                                    String groupPackage = (String) packageIterator.next();

                                    // This app's own package is never mapped, so time spent in it
                                    // is not credited to any button.
                                    if (!Intrinsics.areEqual(groupPackage, context.getPackageName())) {
                                        Object set = pkgToButtons.get(groupPackage);
                                        if (set == null) {
                                            set = new LinkedHashSet();
                                            pkgToButtons.put(groupPackage, set);
                                        }
                                        ((Set) set).add(entry);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        boolean hasUrls = false;
        if (!buttons.isEmpty()) {
            Iterator it = buttons.iterator();
            while (it.hasNext()) {
                if (!((ButtonEntry) it.next()).getUrls().isEmpty()) {
                    hasUrls = true;
                    break;
                }
            }
        }
        // With no packages and no URL rules there is nothing to attribute, so the usage query is
        // skipped.
        if (pkgToButtons.isEmpty() && !hasUrls) {
            return 0;
        }
        if (!hasUsageAccess(context)) {
            return 0;
        }
        SharedPreferences mPrefs = context.getSharedPreferences("auto", 0);
        long currentTimeMillis = System.currentTimeMillis();
        // "until" holds when the last run finished; 0 means no run yet, and that first run only
        // stores now in both keys, so usage from before setup is never imported.
        long cutoff = mPrefs.getLong("until", 0L);
        if (cutoff == 0) {
            mPrefs.edit().putLong("until", currentTimeMillis).putLong("cursor", currentTimeMillis).apply();
            return 0;
        }
        // Look back at most seven days
        long cursor = Math.max(mPrefs.getLong("cursor", cutoff), currentTimeMillis - 604800000L);
        ArrayList closedSpans = new ArrayList();
        HashMap packageStarts = new HashMap();
        // packageStarts maps a package to the time its first open activity resumed, and
        // activeClasses maps it to the class names still open, so a package counts as in front
        // until its last activity pauses or stops.
        HashMap activeClasses = new HashMap();
        try {
            UsageEvents usageEvents = context.getSystemService(UsageStatsManager.class).queryEvents(cursor, currentTimeMillis);
            // One Event object is refilled by each getNextEvent call, so its values are read
            // before the next call.
            UsageEvents.Event usageEvent = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(usageEvent);
                String pkg = usageEvent.getPackageName();
                if (pkg == null) {
                    continue;
                }
                long timeStamp = usageEvent.getTimeStamp();
                int type = usageEvent.getEventType();
                // 1: activity resumed
                if (type != UsageEvents.Event.ACTIVITY_RESUMED) {
                    // 2: activity paused, 23: activity stopped
                    if (type == UsageEvents.Event.ACTIVITY_PAUSED || type == UsageEvents.Event.ACTIVITY_STOPPED) {
                        HashSet<String> classes = (HashSet) activeClasses.get(pkg);
                        if (classes != null) {
                            String className = usageEvent.getClassName();
                            if (className == null) {
                                className = "";
                            }
                            // A pause followed by a stop for the same class removes it only once,
                            // so the interval closes only once; a class never seen resuming
                            // changes nothing.
                            if (classes.remove(className) && classes.isEmpty()) {
                                closeSpan(packageStarts, closedSpans, pkg, timeStamp);
                            }
                        }
                    // 16: screen off, 17: keyguard shown, 26: device shutdown
                    } else if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE || type == UsageEvents.Event.KEYGUARD_SHOWN
                            || type == UsageEvents.Event.DEVICE_SHUTDOWN) {
                        // closeSpan removes each key from packageStarts as this loop runs, so
                        // every open package is closed at the same timestamp.
                        Iterator keyIterator = CollectionsKt.toList(packageStarts.keySet()).iterator();
                        while (keyIterator.hasNext()) {
                            closeSpan(packageStarts, closedSpans, (String) keyIterator.next(), timeStamp);
                        }
                        // Clearing the class sets makes the next resume of any package start a
                        // fresh interval.
                        activeClasses.clear();
                    }
                } else {
                    Object openClasses = activeClasses.get(pkg);
                    if (openClasses == null) {
                        HashSet newClasses = new HashSet();
                        activeClasses.put(pkg, newClasses);
                        openClasses = newClasses;
                    }

                    HashSet<String> classes = (HashSet) openClasses;
                    // Only the first open class sets the start, so moving between activities of
                    // one package keeps one interval.
                    if (classes.isEmpty()) {
                        packageStarts.put(pkg, timeStamp);
                    }

                    String className = usageEvent.getClassName();
                    if (className == null) {
                        className = "";
                    }

                    classes.add(className);
                }
            }
        } catch (Exception unused) {
            // A failed query returns before the preferences are touched, so the same window is
            // read on the next run.
            return 0;
        }
        // The cursor may reach back past intervals that closed before the last run ended; that run
        // has already recorded them, so they must not merge into new spans and be saved again.
        closedSpans.removeIf(closed -> ((StringLongTriple) closed).end.longValue() < cutoff);
        // Spans still open are read again next time, but at most twelve hours back
        Collection startValues = packageStarts.values();
        Long earliestOpen = CollectionsKt.minOrNull((Iterable<Long>) startValues);
        // Example: if earliestOpen is now minus 2 hours the next cursor is that time, if it is now
        // minus 20 hours it is clamped to now minus 43200000 ms, and if it is null the cursor
        // becomes now.
        long earliestStart = Math.max(earliestOpen != null ? earliestOpen.longValue() : currentTimeMillis, currentTimeMillis - 43200000L);
        ArrayList spans = new ArrayList();
        HashMap pkgToAppName = new HashMap();
        // Each closed interval becomes one TimeSpan per button that claims the package, with the
        // app label as source; labels are cached in pkgToAppName so each package is looked up once
        // per run.
        Iterator closedIterator = closedSpans.iterator();
        while (closedIterator.hasNext()) {
            StringLongTriple closed = (StringLongTriple) closedIterator.next();
            String pkgName = closed.text;
            long startTime = closed.start.longValue();
            long endTime = closed.end.longValue();
            Set buttonsUsingPkg = (Set) pkgToButtons.get(pkgName);
            if (buttonsUsingPkg != null) {
                Iterator usingIterator = buttonsUsingPkg.iterator();

                while (usingIterator.hasNext()) {
                    ButtonEntry button = (ButtonEntry) usingIterator.next();
                    String buttonName = button.buttonId;

                    String displayName = (String) pkgToAppName.get(pkgName);
                    if (displayName == null) {
                        displayName = getAppLabel(context, pkgName);
                        pkgToAppName.put(pkgName, displayName);
                    }

                    spans.add(new TimeSpan(buttonName, startTime, endTime, displayName));
                }
            }
        }
        if (hasUrls) {
            JSONArray urlLog;
            synchronized (lock) {
                // Read under lock so a concurrent logUrl rewrite is not seen partway.
                urlLog = loadUrlLog(context);
            }
            IntRange indices = RangesKt.until(0, urlLog.length());
            ArrayList urlEntries = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator indexIterator = indices.iterator();
            while (indexIterator.hasNext()) {
                JSONArray logEntry = urlLog.getJSONArray(((IntIterator) indexIterator).nextInt());
                // Each log entry becomes a pair of its time and its URL tag, in log order.
                urlEntries.add(new ObjectPair(Long.valueOf(logEntry.getLong(0)), logEntry.getString(1)));
            }
            Iterator browserIterator = closedSpans.iterator();
            while (browserIterator.hasNext()) {
                StringLongTriple closed = (StringLongTriple) browserIterator.next();
                String pkgName = closed.text;
                long startTime = closed.start.longValue();
                long endTime = closed.end.longValue();
                // Only browser intervals are split by URL; the same interval may also have
                // produced app spans above if a button lists the browser package.
                if (browserPackages.contains(pkgName)) {
                    // URL open when the browser came to the front
                    Ref.ObjectRef<String> currentUrl = new Ref.ObjectRef<>();
                    // Walking backwards finds the latest entry at or before startTime, assuming
                    // the log is in ascending time order; with none the tag is empty, and no span
                    // is made until the first change inside the interval.
                    ListIterator backIterator = urlEntries.listIterator(urlEntries.size());
                    ObjectPair entryAtStart = null;
                    while (backIterator.hasPrevious()) {
                        ObjectPair candidate = (ObjectPair) backIterator.previous();
                        if (((Number) candidate.getFirst()).longValue() <= startTime) {
                            entryAtStart = candidate;
                            break;
                        }
                    }
                    String str3;
                    if (entryAtStart == null || (str3 = (String) entryAtStart.getSecond()) == null) {
                        str3 = "";
                    }
                    currentUrl.element = str3;
                    Ref.LongRef segmentStart = new Ref.LongRef();
                    segmentStart.element = startTime;
                    // Each log entry strictly inside the interval closes the running segment at
                    // its time and starts the next one. Example: a browser interval 100..500 with
                    // entries at 50 "A", 200 "B" and 600 "C": tag A runs from 100, at 200 a span
                    // for A covers 100..200, 600 stops the walk, and the final call covers B from
                    // 200 to 500.
                    for (Object element : urlEntries) {
                        ObjectPair urlEntry = (ObjectPair) element;
                        long entryTime = ((Number) urlEntry.first).longValue();
                        String secondVal = (String) urlEntry.second;
                        if (entryTime <= startTime) {
                            continue;
                        }
                        if (entryTime >= endTime) {
                            break;
                        }
                        addSpansForSegment(currentUrl, segmentStart, buttons, spans, entryTime);
                        currentUrl.element = secondVal;
                        segmentStart.element = entryTime;
                    }
                    addSpansForSegment(currentUrl, segmentStart, buttons, spans, endTime);
                }
            }
        }
        // Spans are grouped by button id, keeping the order in which each id first appeared.
        Map spansByButton = new LinkedHashMap();
        for (Object element : spans) {
            TimeSpan span = (TimeSpan) element;
            String bucketVal = span.getBucketId();
            Object groupSpans = spansByButton.get(bucketVal);
            if (groupSpans == null) {
                groupSpans = new ArrayList();
                spansByButton.put(bucketVal, groupSpans);
            }
            ((List) groupSpans).add(span);
        }
        Iterator bucketIterator = spansByButton.entrySet().iterator();

        int count = 0;

        while (bucketIterator.hasNext()) {
            Map.Entry entryVal = (Map.Entry) bucketIterator.next();
            String buttonBucket = (String) entryVal.getKey();
            List queue = (List) entryVal.getValue();

            // The ButtonEntry supplies the label and color for the saved records; a bucket whose
            // id finds no button is skipped.
            Iterator matchIterator = buttons.iterator();
            ButtonEntry button = null;
            while (matchIterator.hasNext()) {
                ButtonEntry matchedButton = (ButtonEntry) matchIterator.next();
                if (Intrinsics.areEqual(matchedButton.buttonId, buttonBucket)) {
                    button = matchedButton;
                    break;
                }
            }

            if (button != null) {
                // Spans less than a minute apart are merged
                ArrayList grouped = new ArrayList();

                // Example: "X" 0..100000 then "Y" 130000..200000 are 30000 ms apart, so they
                // become one span 0..200000 with source "X・Y"; a gap of exactly 60000 ms still
                // merges.
                for (Object element : CollectionsKt.sortedWith(queue, new SpanStartComparator())) {
                    TimeSpan timeSpan = (TimeSpan) element;
                    TimeSpan previous = (TimeSpan) CollectionsKt.lastOrNull(grouped);

                    // The previous == null case starts the first span of the bucket.
                    if (previous == null || timeSpan.start - previous.getEnd() > 60000) {
                        // copyWith with 15 keeps the source and makes a new object, so extending
                        // it later leaves the spans in queue unchanged.
                        grouped.add(TimeSpan.copyWith(timeSpan, null, 15));
                    } else {
                        if (timeSpan.getEnd() > previous.getEnd()) {
                            previous.setEnd(timeSpan.getEnd());
                        }

                        // A source is appended only if split of the previous source
                        // does not contain it and the previous source is under 40 characters;
                        // otherwise only the end moves.
                        if (!StringsKt.split(previous.getSource(), new String[]{"・"}, false, 0).contains(timeSpan.getSource()) &&
                                previous.getSource().length() < 40) {

                            // copyWith with 7 takes the joined source while keeping the id, the
                            // start and the end already extended above.
                            TimeSpan mergedSpan = TimeSpan.copyWith(
                                    previous,
                                    previous.getSource() + "・" + timeSpan.getSource(),
                                    7
                            );

                            grouped.set(grouped.size() - 1, mergedSpan);
                        }
                    }
                }

                Iterator groupedIterator = grouped.iterator();

                while (groupedIterator.hasNext()) {
                    // Example: a span 1000..25000 lasts 24000 ms and is dropped, while one
                    // 1000..40000 is kept if 40000 is later than "until".
                    TimeSpan merged = (TimeSpan) groupedIterator.next();
                    // At least thirty seconds long and ending after the last run
                    if (merged.getEnd() - merged.start >= 30000 && merged.getEnd() > cutoff) {
                        // Each kept span yields two records, a "start" and then an "end", each
                        // with its own WidgetStore.randomId and with this run's time as "updated".
                        ObjectPair[] marks = new ObjectPair[2];
                        marks[0] = new ObjectPair("start", Long.valueOf(merged.start));
                        marks[1] = new ObjectPair("end", Long.valueOf(merged.getEnd()));
                        for (Object element : Arrays.asList(marks)) {
                            ObjectPair pair = (ObjectPair) element;
                            String string = (String) pair.first;
                            long l = ((Number) pair.second).longValue();

                            JSONObject object = new JSONObject();
                            JSONObject jsonObject = object
                                    .put("id", WidgetStore.randomId())
                                    .put("bid", button.buttonId)
                                    .put("label", button.getButtonName())
                                    .put("color", button.getColorText())
                                    .put("time", l)
                                    .put("kind", string)
                                    .put("note", "")
                                    .put("auto", merged.getSource())
                                    .put("updated", currentTimeMillis);

                            // Pending records are loaded and saved inside WidgetStore.lock, and
                            // commit writes synchronously, so each record is added to the latest
                            // list rather than overwriting one saved meanwhile.
                            synchronized (WidgetStore.lock) {
                                JSONArray jArray = WidgetStore.loadPending(context);
                                jArray.put(jsonObject);

                                context.getSharedPreferences("widget", 0).edit()
                                        .putString("pending", jArray.toString())
                                        .commit();
                            }
                        }

                        // count counts kept spans, not records, so it is half the number of
                        // records written.
                        count++;
                    }
                }
            }
        }
        // Both keys advance only after every record is saved.
        mPrefs.edit().putLong("until", currentTimeMillis).putLong("cursor", earliestStart).apply();
        if (count > 0) {
            // RefreshTask runs on its own thread only when new records were written.
            new Thread(new RefreshTask(context, 0)).start();
        }
        return count;
    }
}
