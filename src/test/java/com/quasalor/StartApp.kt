/*
 * Boots the app under Robolectric the way a home screen would: it finds the single launcher
 * activity and builds it, optionally with a link and optionally with no network, and runs it to
 * the resumed state. It then prints the URL its WebView last loaded, which of four views are
 * visible, and any dialog still showing.
 */
package com.quasalor

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The start: launches the app as a phone's launcher does and prints what the screen then holds.
 * Not a test; run it with `mvn -B test -Dtest=StartApp [-Dlink=URL] [-Doffline=true]`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Clearing the active network makes ConnectivityChecker report false, so the app starts as
        // if offline.
        if (System.getProperty("offline") == "true") {
            shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails the run unless exactly one activity answers the launcher intent.
        val info = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        val intent = Intent(launcher).setClassName(info.packageName, info.name)
        // A given link becomes the intent's data, as when a link opens the app.
        System.getProperty("link")?.let { intent.data = Uri.parse(it) }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()

        println("started: ${info.name}")
        println("loaded URL: ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        for ((name, id) in listOf("splash" to R.id.splashScreen, "overlay" to R.id.overlayView,
                "web view" to R.id.webView, "error image" to R.id.imgv_network_error)) {
            println("$name: ${if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "hidden"}")
        }
        // Only a dialog still showing is printed, as its title and message.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("dialog: ${it.findViewById<TextView>(R.id.tvDialogTitle).text} / ${it.findViewById<TextView>(R.id.tvDialogMessage).text}")
        }
    }
}
