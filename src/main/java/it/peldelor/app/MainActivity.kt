/*
 * Shows a full-screen WebView of the peldelor.it site with a spinning logo splash screen on top of
 * it. MainActivity sets AppRoot as its content and passes it a callback that stores the WebView,
 * so Back can step through the page history. PeldeLorWeb builds the WebView and reports the first
 * finished page from the allowed host. That report sets pageLoaded in AppRoot, which waits 2500ms
 * and then removes the splash.
 */
package it.peldelor.app

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    // The WebView that AppRoot hands over; Back goes back in its history while it can.
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The WebView is stored only when the factory runs, so until then webView is null and Back
        // gets the default handling.
        setContent { AppRoot(onWebViewReady = { webView = it }) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val view = webView
        // With no WebView or no page history left, the default handling runs instead.
        if (view != null && view.canGoBack()) view.goBack() else super.onBackPressed()
    }
}

@Composable
fun AppRoot(onWebViewReady: (WebView) -> Unit) {
    // Show the splash screen until the first page finishes loading,
    // then keep it around for another 2500ms before hiding it.
    var splashVisible by remember { mutableStateOf(true) }
    var pageLoaded by remember { mutableStateOf(false) }

    // The effect restarts whenever pageLoaded changes. Its first run, with false, does nothing. If
    // AppRoot leaves the composition during the delay, the coroutine is cancelled and
    // splashVisible stays true.
    LaunchedEffect(pageLoaded) {
        if (pageLoaded) {
            delay(2500)
            splashVisible = false
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
    ) {
        // The WebView comes first in the Box, so the splash, drawn after it, covers it while the
        // page loads underneath.
        PeldeLorWeb(
            onWebViewReady = onWebViewReady,
            onFirstPageLoaded = { pageLoaded = true }
        )
        if (splashVisible) {
            SplashScreen()
        }
    }
}

@Composable
fun SplashScreen() {
    val infiniteTransition = rememberInfiniteTransition(label = "spin")
    // The logo turns from 0 to 360 degrees every 1800ms at a constant speed, then restarts at 0,
    // making one full turn each 1.8 seconds.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "rotation",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The rotation is read inside graphicsLayer, so each frame only redraws the layer rather
        // than recomposing.
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = "American Chapter",
            modifier = Modifier
                .size(240.dp)
                .graphicsLayer { rotationZ = rotation },
        )
    }
}

@Composable
fun PeldeLorWeb(
    onWebViewReady: (WebView) -> Unit,
    onFirstPageLoaded: () -> Unit,
) {
    // Whether the first page load has already been reported
    var firstPageLoaded by remember { mutableStateOf(false) }
    val allowedHost = "peldelor.it"

    val factory: (Context) -> WebView = remember(onWebViewReady, onFirstPageLoaded) {
        { context ->
            val webView = WebView(context)
            // The reference goes out before the settings are applied and the load starts, so the
            // activity holds it right away.
            onWebViewReady(webView)
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                setSupportZoom(false)
            }
            webView.webChromeClient = WebChromeClient()
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    val host = url?.let { Uri.parse(it).host }
                    // onPageFinished fires for every page that finishes, so this flag makes
                    // onFirstPageLoaded run once. A null URL or a URL with no host never counts.
                    if (!firstPageLoaded && host != null && host.endsWith(allowedHost)) {
                        firstPageLoaded = true
                        onFirstPageLoaded()
                    }
                }
            }
            // Loading starts inside the factory, so it begins as soon as AndroidView creates the
            // view.
            webView.loadUrl("https://peldelor.it/")
            webView
        }
    }

    AndroidView(factory = factory)
}
