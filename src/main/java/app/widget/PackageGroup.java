/*
 * Holds one launcher group read by UsageTracker.queryGroups: its row id as decimal text, its name
 * and the package names from its non-blank lines. equals and hashCode cover all three fields, so
 * two groups read with identical content compare equal.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class PackageGroup {
    public final ArrayList packages;
    public final String groupName;
    public final String groupId;

    public PackageGroup(String groupId, String groupName, ArrayList packages) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.packages = packages;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PackageGroup)) {
            return false;
        }
        PackageGroup other = (PackageGroup) obj;
        return Intrinsics.areEqual(this.groupId, other.groupId) && this.groupName.equals(other.groupName) && this.packages.equals(other.packages);
    }

    @Override
    public final int hashCode() {
        // Each field feeds the usual 31-based combination: with hashes 1, 2 and 3 for id, name and
        // packages the result is (1*31+2)*31+3 = 1026.
        return this.packages.hashCode() + ((this.groupName.hashCode() + (this.groupId.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "LGroup(id=" + this.groupId + ", name=" + this.groupName + ", pkgs=" + this.packages + ")";
    }
}
