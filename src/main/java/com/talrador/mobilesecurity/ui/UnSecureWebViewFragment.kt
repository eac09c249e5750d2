/*
 * Loads the url from the fragment arguments into a WebView with JavaScript enabled and shows a
 * progress bar while each page loads. Links load inside the same WebView. When "evault" is true, a
 * page's file input opens a system chooser limited to images. The chosen Uri comes back through
 * onActivityResult to the WebView callback kept in mUploadMessageLollipop. Without evault, the
 * file request is declined.
 */
package com.talrador.mobilesecurity.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.utils.DebugTracing

class UnSecureWebViewFragment : Fragment() {

    /**
     * This request code links the chooser started in onShowFileChooser to the check in
     * onActivityResult.
     */
    private val FILECHOOSER_RESULTCODE_LOLLIPOP = 7
    val TAG: String = UnSecureWebViewFragment::class.java.name
    var debugTracing: DebugTracing = DebugTracing.getInstance()
    /**
     * Holds the WebView's pending file callback between onShowFileChooser and onActivityResult. It
     * is set only in the evault branch.
     */
    private var mUploadMessageLollipop: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the FragmentManager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_un_secure_webview, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //getting url
        val url = arguments?.getString("url")
        debugTracing.SBLog(TAG, "Url --> $url")
        // This is a nullable Boolean: it is null when there are no arguments, and the == true
        // check below treats that like false.
        val isEvault = arguments?.getBoolean("evault")

        //configuring the webview
        val settings = requireView().findViewById<WebView>(R.id.webViewNonSecure).settings
        settings.javaScriptEnabled = true
        // With a null url nothing loads and the WebView stays blank.
        if (url != null) {
            requireView().findViewById<WebView>(R.id.webViewNonSecure).loadUrl(url)
        }
        requireView().findViewById<WebView>(R.id.webViewNonSecure).webChromeClient = object :
            WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // The bar is looked up through the fragment's current view each time; ?. turns the
                // update into a no-op once the view is gone.
                this@UnSecureWebViewFragment.view?.findViewById<ProgressBar>(R.id.webViewNonSecureProgressbar)?.setProgress(progress)
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Returning true means this code now owns filePathCallback and must call
                // onReceiveValue later. Returning false lets the WebView cancel the request.
                if (isEvault == true) {
                    mUploadMessageLollipop = filePathCallback
                    val i = Intent(Intent.ACTION_GET_CONTENT)
                    i.addCategory(Intent.CATEGORY_OPENABLE)
                    // Only images are offered, whatever accept types the page put in
                    // fileChooserParams.
                    i.type = "image/*"
                    // Fragment.startActivityForResult sends the result back to this fragment's
                    // onActivityResult, not to the activity.
                    startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE_LOLLIPOP
                    )
                    return true
                }
                return false
            }
        }
        requireView().findViewById<WebView>(R.id.webViewNonSecure).webViewClient =
            object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Every navigation is loaded here, and returning true stops the system from
                    // handing the link to another app.
                    view.loadUrl(url)
                    return true
                }

                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // The bar appears when a page starts loading, and onPageFinished hides it
                    // again.
                    this@UnSecureWebViewFragment.view?.findViewById<ProgressBar>(R.id.webViewNonSecureProgressbar)?.visibility =
                        View.VISIBLE
                }

                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    this@UnSecureWebViewFragment.view?.findViewById<ProgressBar>(R.id.webViewNonSecureProgressbar)?.visibility =
                        View.GONE
                }
            }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        debugTracing.SBLog("lifecycle",this.javaClass.toString()+":onActivityResult ");
        if (requestCode == FILECHOOSER_RESULTCODE_LOLLIPOP) {
            // If no callback was stored, for example because evault was false, there is nothing to
            // report.
            if (null == mUploadMessageLollipop) return;
            // A cancelled chooser yields null. For example, pressing Back gives RESULT_CANCELED,
            // so onReceiveValue(null) runs and the page's file input is released.
            val result = if (data == null || resultCode != Activity.RESULT_OK) null else data.data
            if (result != null) {
                debugTracing.SBLog(TAG, "FILECHOOSER_RESULTCODE_LOLLIPOP$result")
                // The single chosen Uri is wrapped in a one-element array, the shape the WebView
                // callback expects.
                mUploadMessageLollipop?.onReceiveValue(arrayOf(result))
            } else {
                mUploadMessageLollipop?.onReceiveValue(null)
            }

        }
    }

}
