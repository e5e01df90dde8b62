/*
 * Stand-in for the launcher app's groups provider (content://com.example.matomehome.groups): serves
 * the rows it was given as (long id, name, newline-separated package names). The test or run side
 * registers it for that authority.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class GroupsProvider : ContentProvider() {
    private val rows = mutableListOf<Array<Any>>()

    /** Adds a group; its packages are joined one per line. */
    fun addGroup(id: Long, name: String, vararg packages: String): GroupsProvider {
        rows.add(arrayOf(id, name, packages.joinToString("\n")))
        return this
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf("_id", "name", "packages")).apply { rows.forEach { addRow(it) } }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
