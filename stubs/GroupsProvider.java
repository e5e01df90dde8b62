/*
 * Stand-in for the launcher app's groups provider (content://com.example.matomehome.groups): serves
 * the rows it was given as (long id, name, newline-separated package names). The test or run side
 * registers it for that authority.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class GroupsProvider extends ContentProvider {
    private final List<Object[]> rows = new ArrayList<>();

    /** Adds a group; its packages are joined one per line. */
    public GroupsProvider addGroup(long id, String name, String... packages) {
        rows.add(new Object[]{id, name, String.join("\n", packages)});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "packages"});
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
