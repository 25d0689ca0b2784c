/*
 * Shows a web-based challenge page in a WebView and reports its outcome through one of three
 * callbacks given to newInstance. The URL and action travel in the fragment arguments, while the
 * callbacks are held as plain fields. onViewCreated wires the cancel handlers and configures the
 * WebView before loading, so the JavaScript bridge and clients are in place when the page starts.
 * Every outcome (a token from the bridge, a main-frame load error, a toolbar tap or a back press)
 * is posted to the root view and passed through closeThen, which takes the fragment off screen
 * before the callback runs.
 */
package gardevex

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renrafen.vending.databinding.FragmentRecaptchaFragmentChallangeBinding
import com.renrafen.vending.ui.fragment.BaseFragment

class RecaptchaFragmentChallange : BaseFragment() {

    private var _binding: FragmentRecaptchaFragmentChallangeBinding? = null
    private var backPressedCallback: OnBackPressedCallback? = null

    /**
     * Throws if read before onCreateView has set _binding.
     */
    private val binding get() = _binding!!

    private val viewModel: RecaptchaChallangeViewModel by viewModels()

    /**
     * Read lazily from the arguments and throws if the key is absent; newInstance always puts both
     * keys.
     */
    private val challengeUrl: String by lazy { requireArguments().getString(ARG_HTML_URL)!! }
    private val action: String by lazy { requireArguments().getString(ARG_ACTION)!! }

    /**
     * Set only in newInstance and invoked after closeThen has removed the fragment.
     */
    private var onSuccess: ((String) -> Unit)? = null
    private var onError: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentRecaptchaFragmentChallangeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The bridge and WebViewClient must be installed before loadChallengeUrl starts the load,
        // or early callbacks would be missed.
        setUpCancelHandlers()
        setUpWebView()
        loadChallengeUrl()
    }

    private fun setUpCancelHandlers() {
        // Posting defers the close until the current click has finished dispatching; the back
        // handler below does the same.
        binding.toolbar.setOnClickListener {
            binding.root.post { closeThen { onCancel?.invoke() } }
        }
        backPressedCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    binding.root.post { closeThen { onCancel?.invoke() } }
                }
            }
        // Tied to viewLifecycleOwner, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback!!)
    }

    private fun loadChallengeUrl() {
        val uri =
            Uri
                .parse(challengeUrl)
                .buildUpon()
                .appendQueryParameter("action", action)
                .build()

        // The replace yields "https"; any other scheme or host is recorded and throws before
        // anything is loaded.
        if (uri.scheme != "https://".replace("://", "") || uri.host != "app.vendor.example") {
            FirebaseCrashlytics.getInstance().recordException(IllegalArgumentException("Invalid challenge url: $challengeUrl"))
            throw IllegalArgumentException(Unit.toString())
        }
        // getQueryParameter returns the first action value, so this fails when that value is
        // empty.
        if (uri.getQueryParameter("action").isNullOrEmpty() &&
            uri.getQueryParameter("action").isNullOrBlank()
        ) {
            FirebaseCrashlytics.getInstance().recordException(IllegalArgumentException("Invalid queryParameters: $challengeUrl"))
            throw IllegalArgumentException(Unit.toString())
        }

        binding.webView.loadUrl(uri.toString())
    }

    @SuppressLint(value = ["SetJavaScriptEnabled", "JavascriptInterface"])
    private fun setUpWebView() {
        val webView = binding.webView
        // JavaScript is required both for the challenge page and for calls into the bridge below.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.setSupportZoom(false)
        webView.settings.displayZoomControls = false
        webView.settings.builtInZoomControls = false
        webView.settings.mediaPlaybackRequiresUserGesture = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Exposed to page scripts under the name AndroidBridge; the first lambda receives the
        // token, the second signals failure.
        webView.addJavascriptInterface(
            AndroidBridge({
                    token ->
                binding.root.post { closeThen { onSuccess?.invoke(token) } }
            }, {
                    _ ->
                binding.root.post { closeThen { onError?.invoke() } }
            }),
            "AndroidBridge",
        )

        webView.webChromeClient = WebChromeClient()

        webView.webViewClient =
            object : WebViewClient() {
                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?,
                ) {
                    // Shows the progress indicator until onPageFinished hides it again.
                    binding.progress.visibility = View.VISIBLE
                }

                override fun onPageFinished(
                    view: WebView?,
                    url: String?,
                ) {
                    binding.progress.visibility = View.GONE
                }

                // Blocks any navigation that leaves the challenge host over https
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    // Returning true cancels the load, so only https pages on the challenge host
                    // stay inside the WebView.
                    val url = request.url
                    return url.scheme != "https" || url.host != "app.vendor.example"
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // On newer API levels this fires for any failed resource, not only the main
                    // page, so only a main frame failure ends the challenge with an error.
                    if (!request.isForMainFrame) return
                    binding.root.post { closeThen { onError?.invoke() } }
                }
            }
    }

    /**
     * Pops the back stack up to and including the entry named TAG; if no such entry exists nothing
     * is popped and block still runs. If popping throws, the error is recorded and the fragment is
     * removed by a direct transaction instead.
     */
    private fun closeThen(block: () -> Unit) {
        runCatching {
            requireActivity().supportFragmentManager.popBackStackImmediate(
                TAG,
                FragmentManager.POP_BACK_STACK_INCLUSIVE,
            )
        }.onFailure { e ->
            FirebaseCrashlytics.getInstance().recordException(e)
            runCatching {
                // commitAllowingStateLoss lets removal proceed even after state is saved, and
                // executePendingTransactions applies it before block runs.
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                parentFragmentManager.executePendingTransactions()
            }
        }
        block()
    }

    companion object {
        /**
         * Used as the back stack name, so closeThen pops only if the fragment was added under this
         * name.
         */
        const val TAG = "RecaptchaFragmentChallange"
        private const val ARG_HTML_URL = "htmlUrl"
        private const val ARG_ACTION = "action"

        @JvmStatic
        fun newInstance(
            htmlUrl: String,
            action: String,
            onSuccess: (String) -> Unit,
            onError: () -> Unit,
            onCancel: () -> Unit,
        ): RecaptchaFragmentChallange =
            RecaptchaFragmentChallange().apply {
                // Only the URL and action go into the bundle; the callbacks are stored on the
                // instance.
                arguments =
                    Bundle().apply {
                        putString(ARG_HTML_URL, htmlUrl)
                        putString(ARG_ACTION, action)
                    }
                this.onSuccess = onSuccess
                this.onError = onError
                this.onCancel = onCancel
            }
    }
}
