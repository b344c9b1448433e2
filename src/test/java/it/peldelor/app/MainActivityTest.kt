/*
 * Exercises MainActivity under Robolectric: each test launches the activity with frames paused,
 * finds its WebView in the view tree and reads splash visibility from the Compose semantics tree.
 * Page loads are simulated by calling the WebView client's onPageFinished directly, and back
 * presses by dispatching a key down/up pair. Because the splash delay follows wall-clock time,
 * checks sleep the real thread before idling the looper.
 */
package it.peldelor.app

import android.os.Looper.getMainLooper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun launch() {
        // The splash spins forever: frames run only when the looper is idled for a while.
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Fails setup outright when the decor view holds no WebView.
        webView = find(activity.window.decorView, WebView::class.java)!!
    }

    /**
     * Advances the looper clock by 100 ms, running due tasks and the paused choreographer's
     * frames.
     */
    private fun idle() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Depth-first search that returns the first match in child order, or null when no view in the
     * subtree matches.
     */
    private fun <T> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    /**
     * Uses the unmerged tree so that descriptions nested inside merged nodes are still collected.
     */
    private fun descriptions(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } + node.children.flatMap(::descriptions)

    /**
     * The splash counts as shown while any semantics node carries this content description.
     */
    private fun splashShown() = "American Chapter" in
        descriptions(find(activity.window.decorView, RootForTest::class.java)!!.semanticsOwner.unmergedRootSemanticsNode)

    // The splash's delay runs on real time, not on the looper's clock.
    private fun shownAfter(millis: Long): Boolean {
        Thread.sleep(millis)
        idle()
        return splashShown()
    }

    private fun pageFinished(url: String?) {
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // Gives work posted by the callback three idle rounds, 300 ms of looper time.
        repeat(3) { idle() }
    }

    private fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun launchShowsSplashOverWebView() {
        assertTrue(splashShown())
        assertTrue(webView.isAttachedToWindow)
    }

    @Test
    fun webViewLoadsSite() {
        assertEquals("https://peldelor.it/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.supportZoom())
        assertNotNull(webView.webChromeClient)
    }

    @Test
    fun splashHidesOnlyAfterSitePage() {
        // Finished pages from other hosts, or about:blank, must leave the splash up even after 3
        // s.
        pageFinished("https://example.com/")
        pageFinished("about:blank")
        assertTrue(shownAfter(3000))
        // The www host counts as the site.
        pageFinished("https://www.peldelor.it/")
        assertTrue(splashShown())
        // Still shown 1 s after the site page finished but gone by 3 s, so the hide delay falls
        // between the two.
        assertTrue(shownAfter(1000))
        assertFalse(shownAfter(2000))
    }

    @Test
    fun backGoesBackInWebViewThenFinishes() {
        shadowOf(webView).pushEntryToHistory("https://peldelor.it/")
        shadowOf(webView).pushEntryToHistory("https://peldelor.it/a")
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // With no earlier history entry left to go back to, back finishes the activity.
        back()
        assertTrue(activity.isFinishing)
    }
}
