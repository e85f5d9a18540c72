/*
 * Shows web search results for a phone number passed in the launching intent, with a menu to
 * switch between two search engines and to share the current page. The number is URL-encoded into
 * two search URLs kept in searchUrls. Index 0 is loaded first, and showingYandex records which URL
 * is shown. ProgressWebViewClient drives the progress bar and keeps link navigation inside the
 * WebView, the back key walks its history, and onNewIntent rebuilds the URLs for a new number.
 */
package com.syvarix.syvarix.ui.activity.web

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.analytics.HitBuilders
import com.syvarix.syvarix.R
import com.syvarix.syvarix.SyvaRixApp
import kotlinx.android.synthetic.main.activity_web.*
import java.net.URLEncoder

class WebActivity : AppCompatActivity() {
    companion object {
        /**
         * Callers put the number extra under this key, which they read through getNumberExtraKey
         * or numberExtra.
         */
        private val NUMBER_EXTRA_KEY = "number"

        fun getNumberExtraKey(): String {
            return NUMBER_EXTRA_KEY
        }
        val numberExtra get() = NUMBER_EXTRA_KEY
    }

    private var showingYandex = false
    private var searchUrls: ArrayList<String>? = null

    private fun buildSearchUrls(number: String): ArrayList<String> {
        // Encoding keeps the number valid as a query value: "+7 123" becomes "%2B7+123", since
        // URLEncoder turns a plus into %2B and a space into a plus.
        val query = URLEncoder.encode(number, "UTF-8")
        return arrayListOf("https://www.google.ru/search?q=$query",
                           "https://yandex.ru/search/?&text=$query")
    }

    private fun setupWebView() {
        val webView = webView
        webView.webViewClient = ProgressWebViewClient(webView, this@WebActivity)
        // Clearing cache and history means a new search does not show pages or back navigation
        // from an earlier one.
        webView.clearCache(true)
        webView.clearHistory()
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
    }

    class ProgressWebViewClient(
            private val webView: WebView,
            private val activity: WebActivity
    ) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            activity.progressBar.visibility = ProgressBar.INVISIBLE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            activity.progressBar.visibility = ProgressBar.VISIBLE
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Loading the URL in this WebView and returning true keeps followed links inside the
            // activity instead of handing them to another app.
            webView.loadUrl(url)
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val tracker = (application as SyvaRixApp).mTracker
        tracker.setScreenName(this::class.java.simpleName)
        tracker.setAppId(applicationInfo.packageName)
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        // A missing key gives the default empty string, and a missing intent or extras gives it
        // through the elvis. In both cases the search runs with an empty query.
        val number: String = intent?.extras?.getString(NUMBER_EXTRA_KEY, "") ?: ""
        searchUrls = buildSearchUrls(number)

        toolbar.let {
            toolbar -> setSupportActionBar(toolbar)
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title =
                getString(R.string.activity_web_toolbar_title_google)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        setupWebView()
        webView.loadUrl(searchUrls?.get(0))
        progressBar.visibility = ProgressBar.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_web_items, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.item_number_search_web -> {
                // The flag flips on every tap, and the new icon shows the engine the next tap will
                // switch to.
                showingYandex = !showingYandex
                if (showingYandex) {
                    supportActionBar?.title =
                            getString(R.string.activity_web_toolbar_title_yandex)
                    webView.loadUrl(searchUrls?.get(1))
                    item?.setIcon(
                            ContextCompat.getDrawable(this, R.drawable.ic_google_search)
                    )
                    item?.icon?.invalidateSelf()
                } else {
                    supportActionBar?.title =
                            getString(R.string.activity_web_toolbar_title_google)
                    webView.loadUrl(searchUrls?.get(0))
                    item?.setIcon(
                            ContextCompat.getDrawable(this, R.drawable.ic_yandex_search)
                    )
                    item?.icon?.invalidateSelf()
                }
                true
            }
            R.id.item_share_web -> {
                val share = Intent(Intent.ACTION_SEND)
                share.type = "text/plain"
                share.putExtra(Intent.EXTRA_SUBJECT, "")
                // Shares the address currently shown, which may differ from the first search URL
                // after link clicks.
                share.putExtra(Intent.EXTRA_TEXT, webView.url)
                startActivity(Intent.createChooser(share, getString(R.string.share)))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back steps through WebView history first and only falls through to the default
                // handling when there is no history left.
                if (webView.canGoBack()) {
                    webView.goBack()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        searchUrls?.clear()
        val number = intent?.extras?.getString(NUMBER_EXTRA_KEY, "")
        // Unlike onCreate, an intent without extras throws NullPointerException here. The cache
        // and history are cleared again before the first URL loads.
        searchUrls = buildSearchUrls(
                number ?: throw NullPointerException()
        )
        progressBar.visibility = ProgressBar.VISIBLE
        webView.clearCache(true)
        webView.clearHistory()
        webView.loadUrl(searchUrls?.get(0))
    }
}
