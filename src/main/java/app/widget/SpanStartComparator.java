/*
 * Orders TimeSpan objects by ascending start time; UsageTracker passes it to sortedWith before
 * merging one button's spans.
 */
package app.widget;

import java.util.Comparator;

public final class SpanStartComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Long first = ((TimeSpan) obj).start;
        Long second = ((TimeSpan) obj2).start;
        return first == second ? 0 : first.compareTo(second);
    }
}
