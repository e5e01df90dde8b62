/*
 * Accessibility service that watches the browsers in UsageTracker.browserPackages: on each of
 * their events it reads the page's URL from the address bar (view id "<package>:id/url_bar") and
 * logs the button tags that URL matches, so a browser interval can later be split per button.
 */
package com.talvivia.kintai

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.widget.UsageTracker

class UrlWatch : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        if (!UsageTracker.browserPackages.contains(pkg)) return
        val root = rootInActiveWindow ?: event.source ?: return
        val url = findNode(root, "$pkg:id/url_bar")?.text?.toString() ?: return
        if (url.isBlank()) return
        UsageTracker.logUrl(this, System.currentTimeMillis(), UsageTracker.findUrlSource(this, url))
    }

    override fun onInterrupt() {}

    private fun findNode(node: AccessibilityNodeInfo, viewId: String): AccessibilityNodeInfo? {
        if (node.viewIdResourceName == viewId) return node
        for (i in 0 until node.childCount) {
            val found = node.getChild(i)?.let { findNode(it, viewId) }
            if (found != null) return found
        }
        return null
    }
}
