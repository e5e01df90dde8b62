package com.talvivia.kintai

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.widget.AppBridge
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The NativeHost object of a MainActivity started as the launcher starts it. */
fun startBridge(): AppBridge {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return shadowOf(activity.webView).getJavascriptInterface("NativeHost") as AppBridge
}

fun Context.widgetPrefs() = getSharedPreferences("widget", 0)

/** Buttons JSON: each pair is an id and a name; color red. */
fun buttons(vararg ids: String, rules: String = "") =
    ids.joinToString(",", "[", "]") { """{"id":"$it","name":"名$it","color":"#FF0000"$rules}""" }

fun waitFor(what: String, condition: () -> Boolean) {
    repeat(200) {
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

/** Every view below root with the given id, in layout order. */
fun View.all(id: Int): List<View> {
    val found = mutableListOf<View>()
    if (this.id == id) found.add(this)
    if (this is ViewGroup) for (i in 0 until childCount) found.addAll(getChildAt(i).all(id))
    return found
}
