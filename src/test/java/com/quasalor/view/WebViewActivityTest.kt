package com.quasalor.view

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.quasalor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
            Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()

    private fun loadedUrl(activity: WebViewActivity) =
            shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun startOpensTheShopWithThePushToken() {
        val activity = launch()
        val prefix = "https://m.shop.example?is_webview=1&token_app="
        val url = loadedUrl(activity)
        assertTrue(url, url.startsWith(prefix) && url.length > prefix.length)
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)))
    }

    @Test
    fun givenLinkLoadsInsteadOfTheStartPage() {
        val link = "https://example.org/promo?id=7"
        assertEquals(link, loadedUrl(launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))))
        assertEquals(link, loadedUrl(launch(Intent().putExtra("webUrl", link))))
    }
}
