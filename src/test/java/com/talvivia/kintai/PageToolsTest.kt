/*
 * Checks, under Robolectric, the NativeHost bridge that MainActivity gives its WebView: which
 * settings screens it starts, what it puts on the clipboard and how saveText writes a file through
 * the media store. Each test gets the bridge from startBridge and then inspects a shadow, either
 * the application's started intents, the clipboard service or the content resolver's recorded
 * insert and update statements. The saveText tests first register a Downloads provider under
 * MediaStore.AUTHORITY, so a resolver insert returns whatever Uri the test chose.
 */
package com.talvivia.kintai

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PageToolsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Read anew on each use; nextStartedActivity takes the oldest started intent off the
     * application's queue, so each call below sees the next start in order.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun settingsScreensOpenForThisApp() {
        val bridge = startBridge()
        // Both per-app screens are expected to carry this package: Uri as their data.
        val ownPackage = Uri.parse("package:" + context.packageName)
        bridge.openUsageSettings()
        app.nextStartedActivity.let {
            assertEquals("android.settings.USAGE_ACCESS_SETTINGS", it.action)
            assertEquals(ownPackage, it.data)
        }
        bridge.openAppInfo()
        app.nextStartedActivity.let {
            assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", it.action)
            assertEquals(ownPackage, it.data)
        }
        // For the accessibility screen only the action is asserted, not the data.
        bridge.openA11ySettings()
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", app.nextStartedActivity.action)

        // A settings app that takes only the plain action gets it when the per-app start fails.
        app.checkActivities(true)
        // With checkActivities on, starting an intent that nothing resolves throws, and only the
        // plain action is registered here, so the start with package data fails and the bridge has
        // to retry without data.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("android.settings.USAGE_ACCESS_SETTINGS"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Usage" } })
        bridge.openUsageSettings()
        app.nextStartedActivity.let {
            assertEquals("android.settings.USAGE_ACCESS_SETTINGS", it.action)
            // Null data shows that the retried plain start is the one that went through.
            assertEquals(null, it.data)
        }
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        startBridge().copy("9:00〜18:00")
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clip is expected to carry the label 勤怠 and the copied text as its first item.
        assertEquals("勤怠", clip.description.label)
        assertEquals("9:00〜18:00", clip.getItemAt(0).text)
    }

    /** The media store as far as saveText needs it: an insert answers entry. */
    private class Downloads(val entry: Uri?) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        /**
         * Every insert returns entry, whatever the Uri and values, so a null entry makes saveText
         * see no new row.
         */
        override fun insert(uri: Uri, values: ContentValues?) = entry
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        /**
         * Reports one row changed, so the publishing update looks successful.
         */
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
    }

    @Test
    fun saveTextWritesAPendingDownloadThenPublishesIt() {
        val bridge = startBridge()
        // Row 7 under the Downloads collection, which saveText is expected to fill and then
        // publish.
        val entry = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 7)
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Downloads(entry))
        val resolver = shadowOf(context.contentResolver)
        val written = ByteArrayOutputStream()
        // Bytes that saveText writes to entry through the resolver are captured here.
        resolver.registerOutputStream(entry, written)

        assertTrue(bridge.saveText("勤怠.csv", "text/csv", "日付,開始\n"))
        // single() also fails if there was more than one insert.
        val inserted = resolver.insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserted.uri)
        assertEquals("勤怠.csv", inserted.contentValues.getAsString("_display_name"))
        assertEquals("text/csv", inserted.contentValues.getAsString("mime_type"))
        // is_pending 1 hides the new download until the final update clears it.
        assertEquals(1, inserted.contentValues.getAsInteger("is_pending"))
        // Decoding as UTF-8 checks that the Japanese text was written as UTF-8 bytes.
        assertEquals("日付,開始\n", written.toString(Charsets.UTF_8))
        val published = resolver.updateStatements.single()
        assertEquals(entry, published.uri)
        // The publishing update targets the inserted row and sets is_pending back to 0.
        assertEquals(0, published.contentValues.getAsInteger("is_pending"))
    }

    @Test
    fun saveTextIsFalseWhenNoEntryIsMade() {
        val bridge = startBridge()
        // Insert returns null here, so saveText has no row to write into.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Downloads(null))
        assertFalse(bridge.saveText("a.txt", "text/plain", "x"))
        // No update shows that nothing is published after the failed insert.
        assertTrue(shadowOf(context.contentResolver).updateStatements.isEmpty())
    }
}
