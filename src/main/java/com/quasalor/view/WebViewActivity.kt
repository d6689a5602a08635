/*
 * Hosts the app's web front end in a single WebView and ties what is shown to network state.
 * onCreate picks the start URL and calls setupWebView, which configures the view and attaches
 * CustomWebViewClient and CustomWebChromeClient. Those clients, the touch listener and
 * ConnectionReceiver all send connection failures to showNetworkErrorDialog, and its Retry button
 * calls setupWebView again. The visibility of the WebView, overlay, splash and error image is
 * shared state that each callback toggles through findCachedView. Receivers are registered in
 * onStart and removed in onStop, and token must be set in onCreate before the first setupWebView
 * call because setupWebView reads it.
 */
package com.quasalor.view

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.google.firebase.iid.FirebaseInstanceId
import com.quasalor.R
import com.quasalor.utilities.ConnectivityChecker
import com.quasalor.utilities.NetworkChangeReceiver

import java.util.HashMap

class WebViewActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned at the end of onCreate and null until then, which is why onRefresh uses a safe
     * call.
     */
    private var swipeRefresh: SwipeRefreshLayout? = null

    // mengambil token id dari fcm firebase
    private lateinit var token: String

    // ketika error tidak perlu tampil webView
    private var loadError = false

    // init networkchekcer
    private val networkChecker = ConnectivityChecker()

    // init networkchekcer Receiver
    private val networkReceiver = NetworkChangeReceiver()

    // tag untuk main activity
    private val logTag = "Main Activity"

    // init internetreceiver
    private val connectionReceiver = ConnectionReceiver()

    // init Push Notification
    private val messageReceiver = MessageReceiver()

    // dialog error koneksi yang sedang tampil
    private var networkErrorDialog: AppCompatDialog? = null

    // create cacheview for layout
    private var viewCache: HashMap<Int, View>? = null

    // mendapatkan view dari layout yang sudah ada di viewcache
    fun findCachedView(resId: Int): View? {
        // The map is created lazily on the first lookup, so the lookups below never see a null
        // cache.
        if (viewCache == null) {
            viewCache = HashMap()
        }

        // Example: the first call for R.id.webView misses, calls findViewById and stores the
        // result, and later calls return the stored view without searching the hierarchy. A null
        // result is stored too, but it reads back as null, so that id is searched again on the
        // next call.
        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    /**
     * Registered with LocalBroadcastManager in onStart for the action named by
     * R.string.keySendInternetStatus. It is inner so it can reach the WebView and the dialog
     * helper.
     */
    private inner class ConnectionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null && intent.extras != null) {
                val bundle = intent.extras
                if (!bundle!!.isEmpty) {
                    // A missing extra counts as disconnected, so a broadcast with extras but no
                    // "isConnected" key still opens the dialog.
                    val hasConnection = intent.getBooleanExtra("isConnected", false)
                    if (!hasConnection) {
                        // tampilkan dialog error koneksi
                        val webview = findCachedView(R.id.webView) as WebView
                        // Before any page has loaded the WebView has no URL, so Retry falls back
                        // to the default start address.
                        val currentUrl = if (webview.url == null) "https://m.shop.example?is_webview=1" else webview.url

                        showNetworkErrorDialog("Quit", currentUrl, "Koneksi bermasalah")
                    }
                }
            }
        }
    }

    inner class CustomWebViewClient : WebViewClient() {
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, req: WebResourceRequest, rerr: WebResourceError) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            System.out.println("error-euy:" + rerr.description)
            // Errors for images, scripts or frames are ignored; only a failed top-level page marks
            // the load as failed.
            if (!req.isForMainFrame) return
            // Read and cleared by onPageFinished, which then hides the WebView.
            loadError = true
            // Calls the four-argument overload, which this class does not override, so it reaches
            // WebViewClient's own version.
            onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
            showNetworkErrorDialog("Quit", req.url.toString(),
                    rerr.description.toString())
        }

        override fun onPageFinished(view: WebView, url: String) {
            if (networkChecker.isConnected(this@WebViewActivity)) {
                // Success path: the overlay hides at once, the splash hides 5000 ms later so it
                // still covers the first render, and the WebView becomes visible.
                findCachedView(R.id.overlayView)!!.visibility = View.GONE
                Handler().postDelayed({
                    findCachedView(R.id.splashScreen)!!.visibility = View.GONE
                }, 5000)
                findCachedView(R.id.webView)!!.visibility = View.VISIBLE
                super.onPageFinished(view, url)
            }

            // This runs after the connected branch, so a failed load hides the WebView that branch
            // just showed. The flag is reset so the next page starts clean.
            if (loadError) {
                // Penanganan error
                loadError = false
                findCachedView(R.id.webView)!!.visibility = View.GONE
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // no koneksi, display dialog dan imageview
            if (networkChecker.isConnected(this@WebViewActivity)) {
                // Connected: the error image is hidden and the WebView is shown with the overlay
                // on top until onPageFinished removes it.
                findCachedView(R.id.imgv_network_error)!!.visibility = View.GONE
                findCachedView(R.id.webView)!!.visibility = View.VISIBLE
                findCachedView(R.id.overlayView)!!.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            } else {
                // webview tidak tampil imageview cancel
                findCachedView(R.id.webView)!!.visibility = View.GONE
                // Offline: the error image and overlay replace the WebView, and the dialog's Retry
                // reloads the URL that was starting.
                findCachedView(R.id.imgv_network_error)!!.visibility = View.VISIBLE
                findCachedView(R.id.overlayView)!!.visibility = View.VISIBLE
                showNetworkErrorDialog("Quit", url, "Tidak bisa terhubung ke server")
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Force dark is switched off again on every navigation, as setupWebView also does, so
            // page colors stay as served even though onCreate sets night mode.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
                WebSettingsCompat.setForceDark((findCachedView(R.id.webView) as WebView).settings, WebSettingsCompat.FORCE_DARK_OFF)
            // Links to these hosts leave the WebView for another app. The one entry ending in a
            // colon is a scheme prefix and can only match through startsWith.
            val arrLink = arrayOf("facebook.com", "twitter.com", "instagram.com", "youtube.com", "play.google.com", "apps.apple.com", "shopeeid:")
            if (url != null) { // open on external application
                if (url.contains("https://")) {
                    var isExternal = false
                    val host = Uri.parse(url).host ?: ""
                    for (link in arrLink) {
                        // A match is an exact host, a subdomain, or a URL that starts with the
                        // entry. For entry X, host "m.X" matches, but "notX" does not because the
                        // leading dot is required. The first match stops the loop.
                        isExternal = url.startsWith(link) || host == link || host.endsWith(".$link")
                        if (isExternal) {
                            break
                        }
                    }

                    // true tells the WebView not to load the URL because another app received it;
                    // false lets the WebView load it itself.
                    return if (isExternal) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        true
                    } else false
                } else {
                    // open in apps activity
                    val intent = Intent(Intent.ACTION_VIEW)
                    // Non-https links are always handed to the system. If no app can handle one,
                    // the exception is logged and the WebView still does not navigate.
                    intent.data = Uri.parse(url)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    return true
                }
            } else {
                Log.d(logTag, url)
            }

            return false
        }
    }

    inner class CustomWebChromeClient : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Confirming first lets the page's alert() call return before the activity acts on the
            // message.
            result.confirm()
            // The message "exit", in any letter case, closes the activity instead of showing a
            // toast. Returning true suppresses the WebView's own alert dialog.
            if (message.equals("exit", ignoreCase = true))
                finish()
            else
                showToast(message)
            return true
        }
    }

    // Overriding the onRefresh() method will allow us to respond to the refresh gesture
    override fun onRefresh() {
        // reset execution refresh swipe
        swipeRefresh?.isRefreshing = false
        // inform user that data is being reloaded
        Toast.makeText(this, "Memuat data baru ...", Toast.LENGTH_LONG).show()
        // reload webview ketika swipe
        (findCachedView(R.id.webView) as WebView).reload()
    }


    /**
     * Nested rather than inner, so it holds no reference to the activity. It is registered in
     * onStart for the "pushNotification" action and only logs the "message" extra.
     */
    private class MessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null && intent.extras != null) {
                val bundle = intent.extras
                if (!bundle!!.isEmpty) {
                    // display message push notification in service class
                    val msgPushNotif = intent.getStringExtra("message")
                    // only log the message
                    Log.d("receiver", "Got message: $msgPushNotif")
                }
            }
        }
    }

    //////////////////// MESSAGE DIALOG BOX
    private fun showNetworkErrorDialog(title: String, reloadURI: String, message: String) {
        try {
            // The WebView is hidden even when a dialog is already up, so repeated failures keep it
            // out of view without stacking dialogs.
            val webView = findCachedView(R.id.webView) as WebView
            webView.visibility = View.GONE
            // Only one error dialog is open at a time: while the last one is showing, further
            // calls return here.
            if (networkErrorDialog?.isShowing == true) return
            val noInternetConnectionDialog = AppCompatDialog(this)
            noInternetConnectionDialog.setContentView(R.layout.general_custom_dialog_network_error)
            // Neither outside taps nor the back key dismiss it, so the user must choose Retry or
            // the quit button.
            noInternetConnectionDialog.setCanceledOnTouchOutside(false)
            noInternetConnectionDialog.setCancelable(false)
            val textViewTitle = noInternetConnectionDialog.findViewById<TextView>(R.id.tvDialogTitle)!!
            textViewTitle.text = getString(R.string.noInternetConnection)
            val textViewMessage = noInternetConnectionDialog.findViewById<TextView>(R.id.tvDialogMessage)!!
            textViewMessage.text = message
            val buttonRetry = noInternetConnectionDialog.findViewById<TextView>(R.id.btnDialogRetry)!!
            // Retry cancels this dialog first so isShowing turns false. If the device is still
            // offline, the recursive call can then open a fresh dialog saying "Tidak ada koneksi".
            // Otherwise setupWebView reloads the URL, unless isBlankOrNull rejects it.
            buttonRetry.setOnClickListener {
                noInternetConnectionDialog.cancel()
                if (networkChecker.isConnected(this)) {
                    if (!isBlankOrNull(reloadURI)) setupWebView(reloadURI)
                } else {
                    showNetworkErrorDialog(title, reloadURI, "Tidak ada koneksi")
                }
            }
            val buttonCancel = noInternetConnectionDialog.findViewById<TextView>(R.id.tvDialogCancel)!!
            // The quit button's label comes from title, while the heading always uses
            // R.string.noInternetConnection.
            buttonCancel.text = title
            buttonCancel.setOnClickListener {
                noInternetConnectionDialog.cancel()
                this.finish()
            }
            // Stored before show so the guard above sees it on the next call.
            networkErrorDialog = noInternetConnectionDialog
            noInternetConnectionDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Called from onCreate and from the error dialog's Retry. Each call re-applies the settings,
     * replaces both clients, and re-adds the JavaScript bridge and the touch listener before
     * loading the URL.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility")
    private fun setupWebView(url: String?) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
            WebSettingsCompat.setForceDark((findCachedView(R.id.webView) as WebView).settings, WebSettingsCompat.FORCE_DARK_OFF)
        val browser = findCachedView(R.id.webView) as WebView
        val webSettings = browser.settings
        webSettings.userAgentString = "Mozilla/5.0 (Linux; Android 8.0; ShopApp/1008 3.1.2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Mobile Safari/537.36"
        // Zoom gestures are enabled only for URLs containing this domain fragment, with the
        // on-screen zoom buttons hidden.
        if (url != null && url.contains(".dana.id")) {
            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = false
        }

        // A wide viewport together with overview mode makes pages laid out for a wider width zoom
        // out to fit the screen.
        webSettings.loadWithOverviewMode = true
        // menyesuaikan ukuran window layout view
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        // mengaktifkan DOM storage
        webSettings.domStorageEnabled = true
        // enable java script
        webSettings.javaScriptEnabled = true
        // client untuk navigasi webview
        browser.webViewClient = CustomWebViewClient()
        // mengaktifkan alert java script
        browser.webChromeClient = CustomWebChromeClient()

        // optimize layout render
        browser.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        // Our shiny new class for JavaScript calls.
        // The second parameter is the name we wish to call from JavaScript.
        browser.addJavascriptInterface(JsBridge(), "Your_Handler_NAME")

        // kosongkan tampilan sebelum memuat url
        try {
            var u = url
            if (isAppUrl(url)) u = Uri.parse(url).buildUpon().appendQueryParameter("token_app", token).build().toString()
            // Loading empty HTML first clears the previous page so it does not stay on screen
            // while the new URL loads.
            browser.loadData("", "text/html", null)
            browser.loadUrl(u)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // cek koneksi ketika layar disentuh
        browser.setOnTouchListener { _, _ ->
            if (!networkChecker.isConnected(this@WebViewActivity)) {
                showNetworkErrorDialog("Quit", browser.url ?: "https://m.shop.example?is_webview=1", "internal server error")
            }
            // Returning false lets the WebView still handle the touch; the check only adds the
            // dialog.
            false
        }

    }

    class JsBridge {
        // dipanggil dari JavaScript, belum ada aksi
        @JavascriptInterface
        fun setResult(key: String?, msg: String, status: String) {
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Called from onBackPressed when the WebView has no history left.
     */
    fun showExitDialog(title: String, message: String) {
        //setting builder
        try {
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(title)
            alertBuilder.setMessage(message)
            alertBuilder.setCancelable(false)

            alertBuilder.setPositiveButton(
                    "YES") { dialog, which ->
                try {
                    val webview = findCachedView(R.id.webView) as WebView
                    // clearCache(true) removes cached files on disk as well as in memory before
                    // the activity closes.
                    webview.clearCache(true)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The No button only cancels the dialog through the shared CancelClickListener,
            // leaving the activity open.
            alertBuilder.setNegativeButton("No", CancelClickListener.instance)
            //create dialog
            val alertDialog = alertBuilder.create()
            //show
            alertDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun isAppUrl(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        // The app host is derived from the default start URL, so changing that constant changes
        // which sites receive the token.
        val appHost = Uri.parse("https://m.shop.example?is_webview=1").host ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
                (host.equals(appHost, ignoreCase = true) || host.endsWith(".$appHost", ignoreCase = true))
    }

    /**
     * Trims characters <= ' ' from both ends, then treats an empty result or the word "null" in
     * any case as blank. Examples: "  NULL\n" trims to "NULL" and gives true. "   " moves first
     * past last, leaving an empty substring, and gives true. " a " gives false.
     */
    private fun isBlankOrNull(string: String?): Boolean {
        if (string == null) return true

        try {
            var first = 0
            var last = string.length - 1
            var startFound = false

            while (first <= last) {
                // Reads from the front until the first non-blank character, then switches to
                // scanning from the back.
                val c = string[if (!startFound) first else last]
                val isBlank = c <= ' '

                if (!startFound) {
                    if (!isBlank) startFound = true else first++
                } else {
                    if (!isBlank) break else last--
                }
            }

            val result = string.subSequence(first, last + 1).toString()
            if (result.isEmpty()) return true

            return result.equals("null", ignoreCase = true)
        } catch (e: Exception) {
            // Any exception gives false, so the caller treats the string as usable.
            return false
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setup layout main activity
        setContentView(R.layout.activity_main)

        //setup notification for API 26 and >=
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create a notification channel
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)
            // register the channel with the system
            val notificationManager = getSystemService(NotificationManager::class.java)
            // check notification manager is null
            notificationManager?.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH))
        }

        // token is lateinit and read by setupWebView, so it must be assigned before the loads
        // below. A null FCM token becomes the text "null" through the string template.
        val instanceID = FirebaseInstanceId.getInstance()
        token = "${instanceID.token}"
        Log.d(logTag, "Token received")

        // handling notification from another app
        val notificationActive = intent.getStringExtra("Notification")
        // The extra is only logged.
        if (notificationActive != null)
            Log.d(logTag, "Token : $notificationActive")
        // menampilkan splash screen
        findCachedView(R.id.splashScreen)!!.visibility = View.VISIBLE

        // mengaktifkan mode malam
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        // cek koneksi sebelum memuat webview
        if (networkChecker.isConnected(this)) {
            // url tag tertentu jika ada intent url
            val url = intent?.extras?.get("webUrl")
            // uri app open ext
            val data = intent?.data
            // muat url sesuai intent
            if (data != null) {
                // Start URL priority: the intent's data URI first, then the "webUrl" extra, then
                // the default address.
                setupWebView(data.toString())
            } else if (url == null) {
                setupWebView("https://m.shop.example?is_webview=1")
            } else {
                setupWebView(url.toString())
            }
        } else {
            // tidak ada koneksi saat pertama dibuka
            findCachedView(R.id.imgv_network_error)!!.visibility = View.VISIBLE
            findCachedView(R.id.webView)!!.visibility = View.GONE
            findCachedView(R.id.overlayView)!!.visibility = View.VISIBLE
            // On an offline start, Retry in this dialog loads the default address once the
            // connection returns.
            showNetworkErrorDialog("Quit", "https://m.shop.example?is_webview=1", "internal server error")
        }
        // register swipe refresh event
        swipeRefresh = findViewById(R.id.swiperefresh)
        swipeRefresh!!.setOnRefreshListener(this)
    }


    override fun onBackPressed() {
        // Back steps through the WebView history first and asks to quit only when there is no
        // earlier page.
        if ((findCachedView(R.id.webView) as WebView).canGoBack()) {
            (findCachedView(R.id.webView) as WebView).goBack()
        } else {
            val title = getString(R.string.app_name)
            showExitDialog(title, "Are you sure you want to quit?")
        }
    }

    override fun onStop() {
        // unregister receiver yang didaftarkan di onStart
        try {
            // Undoes the registrations made in onStart. Any exception from unregistering is caught
            // and logged so super.onStop still runs.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver)
            // Uses the same API check as the registration in onStart, so the system receiver is
            // only removed where it was added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                unregisterReceiver(networkReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // mengaktifkan akselerasi hardware
        window.setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )

        // mendaftarkan register connection receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
                IntentFilter(getString(R.string.keySendInternetStatus)))
        // mendaftarkan register push receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                IntentFilter("pushNotification"))
        // mendaftarkan network receiver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // System connectivity broadcasts are received only from API 23 up; the two local
            // receivers are registered on every version.
            registerReceiver(networkReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
