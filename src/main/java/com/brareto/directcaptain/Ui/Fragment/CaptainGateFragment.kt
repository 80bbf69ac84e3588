/*
 * Shows the captain performance page in a WebView inside MainActivity. initializeComponents
 * configures the WebView first. It then builds the page address from the saved user id and app
 * language, starts loading, and keeps the progress bar up until a page finishes. Links followed
 * inside the page stay in the same WebView. The back key steps through the WebView history and
 * falls back to MainActivity's back handling only when there is no history left.
 */
package com.brareto.directcaptain.Ui.Fragment

import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brareto.directcaptain.Base.BaseFragment
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Ui.Activity.MainActivity

class CaptainGateFragment : BaseFragment() {

    override val layoutResource: Int
        get() = R.layout.fragment_captain_gate

    override val isRecycle: Boolean
        get() = false

    override fun initializeComponents(view: View?) {

        // Settings are applied before the first loadUrl so the first page already runs with
        // JavaScript, DOM storage and the cache mode.
        val webSettings: WebSettings = view!!.findViewById<WebView>(R.id.captainGatWebVew).settings
        webSettings.allowContentAccess = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        // A cached copy is used only while its HTTP headers keep it fresh, so each visit shows
        // current figures.
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true

        // The double-bang operator throws if BaseFragment has not set mSharedPrefManager or
        // mLanguagePrefManager before initializeComponents runs.
        val userId = mSharedPrefManager!!.userData.id

        // The path segments are the user id, a literal 1 and the language code, so user 42 with
        // language "en" ends in /captainPerformance/42/1/en.
        val url =
            "https://portal.example/captainPerformance/$userId/1/" + mLanguagePrefManager!!.appLanguage

       view.findViewById<WebView>(R.id.captainGatWebVew).loadUrl(url)

        // onPageFinished in the client below hides this progress bar, and it also fires again for
        // every link followed later.
        showMyProgressBar()
        view.findViewById<WebView>(R.id.captainGatWebVew).webViewClient = object : WebViewClient() {

            // The URL is loaded into the same view and true is returned, so the WebView, not an
            // external browser, handles the navigation.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view!!.loadUrl(url!!)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideMyProgressBar()

            }

        }


        view.findViewById<WebView>(R.id.captainGatWebVew).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only ACTION_DOWN is handled, so one back press does not act twice through its
                // down and up events.
                if (event!!.action != KeyEvent.ACTION_DOWN)
                    return false
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (view.findViewById<WebView>(R.id.captainGatWebVew).canGoBack()) {
                        view.findViewById<WebView>(R.id.captainGatWebVew).goBack()
                    } else {
                        (activity as MainActivity).onBackPressed()
                    }
                    // Returning true consumes the back key in both branches so the activity does
                    // not also handle it.
                    return true
                }
                return false

            }
        })
    }

    /**
     * Keeps navigation inside the WebView in the same way as the anonymous client above.
     */
    private class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            view!!.loadUrl(url!!)
            return true
        }
    }


}
