/*
 * Drives WebViewActivity under Robolectric, covering the URL it loads, lost connectivity, page
 * errors, finished pages, external links, JavaScript alerts, refresh, back, and how its receivers
 * are registered and released. Each test launches a fresh activity, calls client callbacks or
 * activity methods directly, and reads results from shadows of the WebView, dialogs, toasts and
 * the log. setOnline() must come before launch() when startup itself should see it. Work posted to
 * the main looper, such as dialog clicks and broadcasts, runs only once the looper is idled.
 */
package com.quasalor.view

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.quasalor.R
import com.quasalor.utilities.NetworkChangeReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * The default intent has no data and no "webUrl" extra, so the activity opens its start page.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
            Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    private fun webView(activity: WebViewActivity) = activity.findViewById<WebView>(R.id.webView)

    private fun loadedUrl(activity: WebViewActivity) = shadowOf(webView(activity)).lastLoadedUrl

    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    /**
     * The default active network is saved here so that setOnline(true) can restore it after
     * setOnline(false) clears it.
     */
    private val network = connectivity.activeNetworkInfo

    private fun setOnline(online: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)

    /** the network-error dialog now showing: its title, message and Quit text */
    private fun errorDialog(): List<String> {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return listOf(R.id.tvDialogTitle, R.id.tvDialogMessage, R.id.tvDialogCancel)
                .map { dialog.findViewById<TextView>(it).text.toString() }
    }

    private fun clickInErrorDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        // Idling lets anything the click posted run before the test checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startOpensTheShopWithThePushToken() {
        val activity = launch()
        // The length check requires a non-empty token after token_app=, and launching must also
        // create the default notification channel.
        val prefix = "https://m.shop.example?is_webview=1&token_app="
        val url = loadedUrl(activity)
        assertTrue(url, url.startsWith(prefix) && url.length > prefix.length)
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)))
    }

    @Test
    fun givenLinkLoadsInsteadOfTheStartPage() {
        val link = "https://example.org/promo?id=7"
        // A link given as intent data or as the "webUrl" extra loads unchanged when it is not on
        // the shop host.
        assertEquals(link, loadedUrl(launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))))
        assertEquals(link, loadedUrl(launch(Intent().putExtra("webUrl", link))))
        // A link on the shop host gets token_app appended as a new query string.
        val shopLink = loadedUrl(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.shop.example/promo"))))
        assertTrue(shopLink, shopLink.startsWith("https://m.shop.example/promo?token_app="))
    }

    @Test
    fun offlineShowsTheNetworkDialogWithRetryAndQuit() {
        setOnline(false)
        val activity = launch()
        val title = activity.getString(R.string.noInternetConnection)
        // When the app is offline at launch, the message is "internal server error". A retry while
        // still offline shows "Tidak ada koneksi", and a retry once online loads the start page
        // and closes the dialog.
        assertEquals(listOf(title, "internal server error", "Quit"), errorDialog())
        clickInErrorDialog(R.id.btnDialogRetry)
        assertEquals(listOf(title, "Tidak ada koneksi", "Quit"), errorDialog())
        setOnline(true)
        clickInErrorDialog(R.id.btnDialogRetry)
        assertTrue(loadedUrl(activity).startsWith("https://m.shop.example?is_webview=1&token_app="))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        setOnline(false)
        // A touch on the web view while offline brings the dialog back, and Quit then finishes the
        // activity.
        webView(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals("internal server error", errorDialog()[1])
        clickInErrorDialog(R.id.tvDialogCancel)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun droppedConnectionReachesTheActivityThroughTheSystemBroadcast() {
        val activity = launch()
        setOnline(false)
        // NetworkChangeReceiver, registered on the application, re-sends this broadcast locally,
        // and the activity answers with "Koneksi bermasalah". Idling delivers both broadcasts.
        activity.applicationContext.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Koneksi bermasalah", errorDialog()[1])
    }

    @Test
    fun restartKeepsOneSetOfReceiversAndClosingLeavesNone() {
        val application = RuntimeEnvironment.getApplication()
        fun networkReceivers() = shadowOf(application).registeredReceivers.count { it.broadcastReceiver is NetworkChangeReceiver }
        // Clears the log, sends one local "pushNotification" broadcast and counts the entries
        // tagged "receiver", one for each registered push receiver.
        fun pushLogs(): Int {
            ShadowLog.clear()
            LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("pushNotification").putExtra("message", "Promo"))
            shadowOf(Looper.getMainLooper()).idle()
            return ShadowLog.getLogsForTag("receiver").size
        }
        // LocalBroadcastManager outlives each test, with the receivers of other tests' activities
        val others = pushLogs()
        // After a restart cycle there must be exactly one network receiver and exactly one more
        // push receiver than the baseline. After destroy, both counts must fall back.
        val controller = Robolectric.buildActivity(WebViewActivity::class.java).setup().pause().stop().restart().resume()
        assertEquals(1, networkReceivers())
        assertEquals(others + 1, pushLogs())
        controller.pause().stop().destroy()
        assertEquals(0, networkReceivers())
        assertEquals(others, pushLogs())
    }

    @Test
    fun failedLoadShowsTheErrorAndHidesTheWebView() {
        val activity = launch()
        // Requests differ only in URL and in whether they are for the main frame, which is what
        // the error handling checks.
        fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(webView(activity)).webViewClient
        // A subresource error creates no dialog and leaves the web view visible.
        client.onReceivedError(webView(activity), request("https://cdn.example/banner.png", false), error)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, webView(activity).visibility)

        // A main-frame error shows its description as the message and hides the web view. Retry
        // then reloads the failed URL with token_app appended.
        client.onReceivedError(webView(activity), request("https://m.shop.example/cart", true), error)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", errorDialog()[1])
        assertEquals(View.GONE, webView(activity).visibility)
        clickInErrorDialog(R.id.btnDialogRetry)
        assertTrue(loadedUrl(activity).startsWith("https://m.shop.example/cart?token_app="))
    }

    @Test
    fun finishedPageShowsTheWebViewAndDropsTheSplashLater() {
        val activity = launch()
        // Calling onPageFinished directly hides the overlay and shows the web view at once, while
        // the splash stays.
        shadowOf(webView(activity)).webViewClient.onPageFinished(webView(activity), loadedUrl(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.overlayView).visibility)
        assertEquals(View.VISIBLE, webView(activity).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashScreen).visibility)
        // Advancing the paused looper by five seconds runs the splash removal, so its delay is at
        // most five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashScreen).visibility)
    }

    @Test
    fun linksToOtherAppsLeaveTheWebView() {
        val activity = launch()
        val client = shadowOf(webView(activity)).webViewClient
        // An external https link, a tel: link and a custom-scheme link are each taken from the
        // WebView and opened as ACTION_VIEW with the same data.
        for (link in listOf("https://www.instagram.com/shop", "tel:0211234", "shopeeid://home")) {
            assertTrue(link, client.shouldOverrideUrlLoading(webView(activity), link))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
        }
        // A shop URL returns false, so the WebView loads it itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "https://m.shop.example/cart"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // With activity checking on, Robolectric throws when no activity matches, yet the
        // custom-scheme link must still return true.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "shopeeid://home"))
    }

    @Test
    fun javaScriptAlertShowsAToastOrExits() {
        val activity = launch()
        val chrome = shadowOf(webView(activity)).webChromeClient
        val result = JsResult { }
        // The alert counts as handled and its message becomes a toast, while the message "exit"
        // instead finishes the activity.
        assertTrue(chrome.onJsAlert(webView(activity), loadedUrl(activity), "Stok habis", result))
        assertEquals("Stok habis", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        chrome.onJsAlert(webView(activity), loadedUrl(activity), "exit", result)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullToRefreshReloads() {
        val activity = launch()
        // One refresh shows a toast and reloads the WebView exactly once.
        activity.onRefresh()
        assertEquals("Memuat data baru ...", ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
    }

    @Test
    fun backGoesBackThenAsksToExit() {
        val activity = launch()
        // While the WebView has history, back steps back and no alert appears.
        shadowOf(webView(activity)).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView(activity)).goBackInvocations)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With no history, back asks for confirmation. The negative button only closes the alert,
        // while the positive one clears the cache and finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(false)
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).title)
        assertEquals("Are you sure you want to quit?", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(webView(activity)).wasClearCacheCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushMessageIsLogged() {
        val activity = launch()
        // The "message" extra is logged under the "receiver" tag as "Got message: " followed by
        // the text.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("pushNotification").putExtra("message", "Promo baru"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("receiver").any { it.msg == "Got message: Promo baru" })
    }
}
