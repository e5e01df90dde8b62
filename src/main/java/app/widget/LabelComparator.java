/*
 * Orders ResolveInfo entries by the label the PackageManager loads for each, using case-sensitive
 * String order.
 */
package app.widget;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Comparator;

public final class LabelComparator implements Comparator {
    public final PackageManager pm;


    public LabelComparator(PackageManager packageManager) {
        this.pm = packageManager;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        PackageManager packageManager = this.pm;
        // Labels are loaded again on every comparison rather than cached, so each call costs two
        // PackageManager lookups.
        String label = ((ResolveInfo) obj).loadLabel(packageManager).toString();
        String label2 = ((ResolveInfo) obj2).loadLabel(packageManager).toString();
        return label == label2 ? 0 : label == null ? -1 : label2 == null ? 1 : label.compareTo(label2);
    }
}
