/*
 * Joins the string form of each element with a separator, such as ["a", "b"] and "," into "a,b".
 */
package app.collect;

import java.util.List;

public final class CollectionsKt {
    private CollectionsKt() {
    }

    public static String joinToString(List list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
