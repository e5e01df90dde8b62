/*
 * Holds one widget button's id, name, color text and its lists of apps, URLs and groups, and gives
 * value equality over all six fields. ArrangeListener reads only buttonId and stores the selected
 * ids as a comma-joined filter.
 */
package app.widget;

import java.util.List;

public final class ButtonEntry {
    public final String buttonId;
    public final String buttonName;
    public final String colorText;
    /**
     * The three lists are kept as Object and cast back to List by their getters.
     */
    public final Object apps;
    public final Object urls;
    public final Object groups;

    public ButtonEntry(String id, String name, String colorText, List apps, List urls, List groups) {
        this.buttonId = id;
        this.buttonName = name;
        this.colorText = colorText;
        this.apps = apps;
        this.urls = urls;
        this.groups = groups;
    }

    public final List getApps() {
        return (List) this.apps;
    }

    public final String getColorText() {
        return this.colorText;
    }

    public final List getGroups() {
        return (List) this.groups;
    }

    public final String getButtonName() {
        return this.buttonName;
    }

    public final List getUrls() {
        return (List) this.urls;
    }

    /**
     * Every field is dereferenced here, so equals and hashCode need all six fields to be non-null.
     * Fields are compared with their own equals in declaration order, and the check stops at the
     * first mismatch.
     */
    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ButtonEntry)) {
            return false;
        }
        ButtonEntry other = (ButtonEntry) object;
        if (!this.buttonId.equals(other.buttonId)) {
            return false;
        }
        if (!this.buttonName.equals(other.buttonName)) {
            return false;
        }
        if (!this.colorText.equals(other.colorText)) {
            return false;
        }
        if (!this.apps.equals(other.apps)) {
            return false;
        }
        if (!this.urls.equals(other.urls)) {
            return false;
        }
        if (!this.groups.equals(other.groups)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 in declaration order, starting with the id, so
        // entries that are equal always hash equally.
        return this.groups.hashCode() + ((this.urls.hashCode() + ((this.apps.hashCode() + ((this.colorText.hashCode() + ((this.buttonName.hashCode() + (this.buttonId.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Prints under the short label "Btn" with every field included.
        return "Btn(id=" + this.buttonId + ", name=" + this.buttonName + ", colorText=" + this.colorText + ", apps=" + this.apps + ", urls=" + this.urls + ", groups=" + this.groups + ")";
    }
}
