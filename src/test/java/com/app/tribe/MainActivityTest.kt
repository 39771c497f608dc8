/*
 * Drives MainActivity under Robolectric with the frame clock paused, so each test moves time
 * forward by hand and checks the slides, progress bars, fades, video states and toasts at chosen
 * moments. launch() builds a fresh activity before every test, so no state carries between tests.
 * Helpers reach the activity in two ways: click() on views, and raw touches sent through the
 * window to the nav overlay. The shadowed VideoViews are read for their state and URI. A slide is
 * reached only through taps or elapsed time, so each test first walks there, for example with
 * goToFinalSlide(), before checking it.
 */
package com.app.tribe

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Set in launch() before every test.
     */
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // Time moves only as passTime() moves it, so bars and fades can be seen mid-way.
        ShadowChoreographer.setPaused(true)
        // setup() runs the activity through create, start, resume and visible, so its views are
        // laid out and have the real widths that the bar checks compare against.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun view(id: Int): View = activity.findViewById(id)

    /** Moves the clock a frame at a time, as it moves while a user waits. */
    private fun passTime(ms: Long) {
        // Idles the main looper in 16 ms steps, with the last step cut short so the total is
        // exact: passTime(40) idles 16, 16 and 8 ms. Each step runs whatever became due, so
        // animations update frame by frame; passTime(0) does nothing.
        for (step in 0 until ms step 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(16, ms - step)))
    }

    @Test
    fun startsOnTheIntroSlideWithItsEntranceAndFillsTheFirstBar() {
        // At launch only the intro slide shows, and the overlay that takes navigation touches is
        // hidden.
        assertEquals(View.VISIBLE, view(R.id.slideIntro).visibility)
        assertEquals(View.GONE, view(R.id.slideVideo).visibility)
        assertEquals(View.GONE, view(R.id.slideFinal).visibility)
        assertEquals(View.GONE, view(R.id.navOverlay).visibility)
        // Below full alpha, the buttons are caught mid-entrance, which shows the fade has started
        // but not ended.
        assertTrue(view(R.id.introButtonGroup).alpha < 1f)
        // The fill width is read before any time passes, so growth can be measured against it.
        val startWidth = view(R.id.bar0Fill).layoutParams.width

        // After 4.5 s the first bar must have grown, and the entrance fade must have reached full
        // opacity.
        passTime(4_500)

        assertTrue(view(R.id.bar0Fill).layoutParams.width > startWidth)
        assertEquals(1f, view(R.id.introButtonGroup).alpha, 0f)
    }

    /**
     * performClick() returns true only when a click listener ran, so tapping a view with no
     * listener fails here instead of doing nothing unnoticed.
     */
    private fun tap(id: Int) = assertTrue(view(id).performClick())

    /**
     * Goes from intro to video slide with Learn More, then to the final slide with navNext, and
     * waits 500 ms for the change to settle.
     */
    private fun goToFinalSlide() {
        tap(R.id.btnLearnMoreIntro)
        tap(R.id.navNext)
        passTime(500)
    }

    @Test
    fun ctaWithABlankCodeShakesTheBoxAndFlashesTheInviteOnlyMessageForFiveSeconds() {
        goToFinalSlide()
        // A code of only spaces is expected to count as blank, the same as an empty field.
        activity.findViewById<EditText>(R.id.inviteInput).setText("   ")
        tap(R.id.btnCta)

        // A non-null view Animation on the wrapper shows the shake was started.
        assertNotNull(view(R.id.inviteWrapper).animation)
        val flash = activity.findViewById<TextView>(R.id.flashMessage)
        assertEquals(View.VISIBLE, flash.visibility)
        assertEquals("Tribe is an invite-only club", flash.text.toString())
        // The message must still show at exactly 5 s and be gone by 5.6 s, which leaves up to 600
        // ms for it to leave.
        passTime(5_000)
        assertEquals(View.VISIBLE, flash.visibility)
        passTime(600)
        assertEquals(View.GONE, flash.visibility)
    }

    @Test
    fun eachSignInEntryAsksForTheClientIdWhileThePlaceholderIsInForce() {
        // While the client ID placeholder stays in TribeConfig.kt, every sign-in entry point is
        // expected to show this toast.
        val askForId = "Add your Google Web Client ID in TribeConfig.kt first (see the comment there)."
        tap(R.id.btnGetStarted)
        assertEquals(askForId, ShadowToast.getTextOfLatestToast())
        // Clearing the toasts means the next check cannot pass on the toast from the step before.
        ShadowToast.reset()
        goToFinalSlide()
        tap(R.id.exploreText)
        assertEquals(askForId, ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // A non-blank code goes to sign-in rather than to the invite-only message, so the flash
        // must stay hidden.
        activity.findViewById<EditText>(R.id.inviteInput).setText("TRIBE24")
        tap(R.id.btnCta)
        assertEquals(askForId, ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view(R.id.flashMessage).visibility)
    }

    @Test
    fun inviteLabelFloatsOnFocusAndComesBackWhenTheEmptyFieldLosesIt() {
        goToFinalSlide()
        val label = view(R.id.inviteLabel)
        // requestFocus() returns true only if the field took focus, and the label is expected to
        // react to that focus change.
        assertTrue(view(R.id.inviteInput).requestFocus())
        passTime(300)
        assertTrue(label.translationY < 0f)
        // After 300 ms the label must be raised and shrunk to 72% on both axes.
        assertEquals(0.72f, label.scaleX, 0.001f)
        assertEquals(0.72f, label.scaleY, 0.001f)

        // With the field still empty, losing focus must return the label exactly to its resting
        // place and size.
        view(R.id.inviteInput).clearFocus()
        passTime(300)
        assertEquals(0f, label.translationY, 0f)
        assertEquals(1f, label.scaleX, 0f)
    }

    /**
     * Robolectric's shadow records the play/pause state and URI that the activity last gave this
     * VideoView.
     */
    private fun video(id: Int): ShadowVideoView = shadowOf(activity.findViewById<VideoView>(id))

    /**
     * Joins the video slide's heading and paragraph with one space, so a whole caption can be
     * compared as one string.
     */
    private fun caption() = activity.findViewById<TextView>(R.id.videoH2).text.toString() + " " +
        activity.findViewById<TextView>(R.id.videoP).text

    /** A finger on the screen at [x] (a fraction of the nav overlay's width), halfway down it. */
    private fun touch(action: Int, x: Float) {
        // The touch point is placed from the overlay's position in the window, so it lands on the
        // overlay wherever the layout puts it.
        val overlay = view(R.id.navOverlay)
        val at = IntArray(2).also { overlay.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        // For example, x = 0.1 on a 1000 px overlay that starts at window x 0 gives 100 px, at
        // half the overlay's height.
        val event = MotionEvent.obtain(now, now, action, at[0] + overlay.width * x, at[1] + overlay.height / 2f, 0)
        // Dispatching from the decor view sends the event down the whole hierarchy, like a real
        // touch, so it goes to whatever view is on top at that point.
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
    }

    /**
     * A press and release at one point, then 500 ms so the slide change can finish.
     */
    private fun tapAt(x: Float) {
        touch(MotionEvent.ACTION_DOWN, x)
        touch(MotionEvent.ACTION_UP, x)
        // Every tapAt() call ends with this 500 ms wait, which tests must count as elapsed slide
        // time.
        passTime(500)
    }

    private fun shown(id: Int) = view(id).visibility == View.VISIBLE

    @Test
    fun learnMoreShowsTheVideoSlidePlayingFromTheStartWithTimedCaptions() {
        // The video is moved to 3 s first, so the checks below show that showing the slide
        // restarts playback from 0.
        activity.findViewById<VideoView>(R.id.videoBg).seekTo(3_000) // as if left mid-way
        tap(R.id.btnLearnMoreIntro)
        // One frame is enough for the slide and overlay to show and playback to start.
        passTime(16)

        assertTrue(shown(R.id.slideVideo))
        assertTrue(shown(R.id.navOverlay))
        assertEquals(ShadowVideoView.START, video(R.id.videoBg).currentVideoState)
        assertEquals(0, activity.findViewById<VideoView>(R.id.videoBg).currentPosition)
        // The video is played from the app's raw resource, addressed by package name and resource
        // id.
        assertEquals("android.resource://com.app.tribe/${R.raw.tribe_introduction}", video(R.id.videoBg).videoURIString)
        // The captions are expected to change on a timer: Dining at about 16 ms, Live Events by
        // about 4 s and Travel by about 9 s.
        assertEquals("Exclusive benefits on Dining", caption())
        passTime(4_000)
        assertEquals("Exclusive benefits on Live Events", caption())
        passTime(5_000)
        assertEquals("Exclusive benefits on Travel", caption())
    }

    @Test
    fun tapsOnTheHalvesMoveBetweenSlidesAndLeavingTheVideoPausesIt() {
        tap(R.id.btnLearnMoreIntro)
        passTime(500)
        // A tap on the left tenth goes back to the intro, and a tap on the right tenth goes
        // forward to the final slide; either way the video is paused, not left playing.
        tapAt(0.1f)
        assertTrue(shown(R.id.slideIntro))
        assertFalse(shown(R.id.slideVideo))
        assertEquals(ShadowVideoView.PAUSE, video(R.id.videoBg).currentVideoState)

        tap(R.id.btnLearnMoreIntro)
        passTime(500)
        tapAt(0.9f)
        assertTrue(shown(R.id.slideFinal))
        assertFalse(shown(R.id.slideVideo))
        assertEquals(ShadowVideoView.PAUSE, video(R.id.videoBg).currentVideoState)
    }

    @Test
    fun videoSlideAdvancesByItselfAfter14sToTheFinalSlideAndItsConfetti() {
        tap(R.id.btnLearnMoreIntro)
        // The slide is timed from the Learn More tap: it must still show at 13.9 s and be replaced
        // by 14.1 s.
        passTime(13_900)
        assertTrue(shown(R.id.slideVideo))
        assertFalse(shown(R.id.slideFinal))

        passTime(200)
        assertTrue(shown(R.id.slideFinal))
        // On the automatic advance, the second bar is expected to be completely filled, equal to
        // its track's width.
        assertEquals(view(R.id.bar1).width, view(R.id.bar1Fill).layoutParams.width)
        assertEquals(ShadowVideoView.PAUSE, video(R.id.videoBg).currentVideoState)
        assertEquals(ShadowVideoView.START, video(R.id.videoConfetti).currentVideoState)
        assertEquals("android.resource://com.app.tribe/${R.raw.nice_confetti}", video(R.id.videoConfetti).videoURIString)
        // The confetti is expected to be raised by 15% of its wrapper's height, allowing half a
        // pixel for rounding.
        assertEquals(view(R.id.videoConfettiWrap).height * -0.15f, view(R.id.videoConfettiWrap).translationY, 0.5f)
    }

    @Test
    fun holdingTheOverlayPausesTheSlideAndItsVideoUntilRelease() {
        tap(R.id.btnLearnMoreIntro)
        passTime(2_000)
        // Pressing without releasing must hold the slide: 2 s into the video, 30 s of holding
        // neither advances it nor leaves the video playing.
        touch(MotionEvent.ACTION_DOWN, 0.5f)
        passTime(30_000)
        assertTrue(shown(R.id.slideVideo))
        assertEquals(ShadowVideoView.PAUSE, video(R.id.videoBg).currentVideoState)

        // Releasing is expected to restart the video at once.
        touch(MotionEvent.ACTION_UP, 0.5f)
        assertEquals(ShadowVideoView.START, video(R.id.videoBg).currentVideoState)
        // The held time must not count toward the slide's limit: 2 s before the hold plus 11.7 s
        // after it is 13.7 s, which is still on the video.
        passTime(11_700)
        assertTrue(shown(R.id.slideVideo))
        assertFalse(shown(R.id.slideFinal))
        // A further 0.5 s brings the total to 14.2 s, which is past the slide's limit.
        passTime(500)
        assertTrue(shown(R.id.slideFinal))
    }
}
