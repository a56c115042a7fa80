/*
 * Shows a bundled HTML page in a WebView, chosen by the string resource id passed in an intent
 * extra. initWithIntent reads that id, sets the toolbar title and loads the page, and the page is
 * in the device language when a matching asset exists, otherwise the unlocalized file is used.
 */
package de.cydenor.bicult.views.settings

import android.os.Bundle
import android.webkit.WebView

import de.cydenor.bicult.R
import de.cydenor.bicult.helper.Prefs

import java.util.Locale

class SettingsWebViewActivity : SettingsBaseActivity() {

    override var usesCustomLayout = true
    override val titleResId = R.string.others

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_web_view)
        initWithIntent()
    }

    private fun initWithIntent() {
        // Missing extras give -1, which matches no case below and so loads the imprint page.
        val webViewId: Int = intent.extras?.getInt(Prefs.INTENT_EXTRA_SETTINGS_WEBVIEW_ID) ?: -1
        val title: Int = if (webViewId == R.string.terms_of_service) R.string.terms_of_service else webViewId
        setToolbarTitle(title)
        initWebView(webViewId)
    }

    private fun initWebView(webViewId: Int) {
        findViewById<WebView>(R.id.settingsWebViewActivity_webView).settings.useWideViewPort = false
        findViewById<WebView>(R.id.settingsWebViewActivity_webView).loadUrl(getResourcePathByWebViewId(webViewId))
    }

    /**
     * For example, with language "de" and the contact id, the method returns contact_de.html if
     * that file is at the asset root, otherwise contact.html.
     */
    private fun getResourcePathByWebViewId(webViewId: Int): String {
        val language = Locale.getDefault().language
        val languageSuffix = "_$language"
        val htmlBaseUrl = when (webViewId) {
            R.string.settings_contact -> "contact"
            R.string.settings_licenses -> "licences"
            R.string.settings_privacy ->"privacyPolicy"
            else -> "imprint"
        }
        val htmlUrl = "file:///android_asset/$htmlBaseUrl$languageSuffix.html"
        val fallbackHtmlUrl = "file:///android_asset/$htmlBaseUrl.html"

        val manager = resources.assets
        // Only the asset root is listed, and a null list counts as not found, so the fallback is
        // used.
        val fileList = manager.list("")
        return if (fileList?.contains("$htmlBaseUrl$languageSuffix.html") == true)
            htmlUrl
        else
            fallbackHtmlUrl
    }

    override fun setSettingsElementData() {
        // no settings elements needed in this web view only activity
    }
}
