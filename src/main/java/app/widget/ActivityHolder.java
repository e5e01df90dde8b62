/*
 * Keeps a final reference to one MainActivity, fixed at construction.
 */
package app.widget;

import com.talvivia.kintai.MainActivity;

public final class ActivityHolder {
    public final MainActivity act;

    public ActivityHolder(MainActivity act) {
        this.act = act;
    }
}
