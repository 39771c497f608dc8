/*
 * Calls MainActivity.QuizBridge's methods directly, as the quiz page's JavaScript would, against a
 * local QuizService. The service's base URL is passed to the app through the tribe.apiBaseUrl
 * system property before the activity is built. The bridge answers later by evaluating a
 * window.__on… callback in quizWebView, so javascriptAfter() waits for the shadow WebView's last
 * evaluated script to change. The service is stopped after each test to free its port.
 */
package com.app.tribe

import android.os.Looper
import android.webkit.WebView
import com.app.tribe.stubs.QuizService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuizBridgeTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own service with no
     * recorded attempts.
     */
    private val service = QuizService(0)
    private lateinit var activity: MainActivity
    private lateinit var bridge: MainActivity.QuizBridge

    @Before
    fun launch() {
        System.setProperty("tribe.apiBaseUrl", service.baseUrl)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // QuizBridge is an inner class, so it is built on this activity instance.
        bridge = activity.QuizBridge()
    }

    @After
    fun stop() {
        service.close()
        // The property is cleared so that later tests in the same JVM don't use the address of a
        // stopped server.
        System.clearProperty("tribe.apiBaseUrl")
    }

    /** Runs [call] and returns the JavaScript that the bridge then hands to quizWebView. */
    private fun javascriptAfter(call: () -> Unit): String {
        val webView = shadowOf(activity.findViewById<WebView>(R.id.quizWebView))
        val before = webView.lastEvaluatedJavascript
        call()
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeps give the bridge's background request time to finish, and each idle() runs what it
        // has posted to the main thread. After 10 s the loop stops, returning the unchanged script
        // so the assertions that follow fail on it.
        while (webView.lastEvaluatedJavascript == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return webView.lastEvaluatedJavascript
    }

    @Test
    fun quizIsServedThenScoredAndCountsAsPlayedForThatUser() {
        val quiz = javascriptAfter { bridge.fetchQuiz("ana", "welcome") }
        // Passing the script as the assertion message shows it when the check fails.
        assertTrue(quiz, quiz.startsWith("window.__onQuizSuccess(\"{"))
        assertTrue(quiz, quiz.contains("How well do you know Tribe?"))

        val submitted = javascriptAfter { bridge.submitAttempt("ana", "welcome", 2) }
        assertTrue(submitted, submitted.startsWith("window.__onSubmitSuccess(\"{"))

        // Once an attempt is recorded, fetching the same quiz again is expected to reach the page
        // through __onQuizAlreadyPlayed, with the service's message.
        assertEquals(
            "window.__onQuizAlreadyPlayed(\"You have already played this quiz\");",
            javascriptAfter { bridge.fetchQuiz("ana", "welcome") }
        )
        // A second submit, even with a different score, is expected to be refused with
        // __onSubmitError.
        assertEquals(
            "window.__onSubmitError(\"You have already submitted this quiz\");",
            javascriptAfter { bridge.submitAttempt("ana", "welcome", 3) }
        )
    }

    @Test
    fun unknownQuizAndServiceDownReachThePageAsQuizErrors() {
        assertEquals(
            "window.__onQuizError(\"Quiz not found\");",
            javascriptAfter { bridge.fetchQuiz("ana", "no-such-quiz") }
        )
        // Once the server is stopped, the request cannot connect; only the callback name is
        // checked, because the message depends on the failure.
        service.close()
        val down = javascriptAfter { bridge.fetchQuiz("ana", "welcome") }
        assertTrue(down, down.startsWith("window.__onQuizError(\""))
    }

    @Test
    fun savedUsernameComesBackInANewActivity() {
        bridge.saveUsername("ana")
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The name is read from a second, separate activity, so it must be kept in a place that
        // outlives the first activity.
        assertEquals("ana", next.QuizBridge().getSavedUsername())
    }
}
