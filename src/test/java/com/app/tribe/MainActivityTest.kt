package com.app.tribe

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // Time moves only as passTime() moves it, so bars and fades can be seen mid-way.
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun view(id: Int): View = activity.findViewById(id)

    /** Moves the clock a frame at a time, as it moves while a user waits. */
    private fun passTime(ms: Long) {
        for (step in 0 until ms step 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(16, ms - step)))
    }

    @Test
    fun startsOnTheIntroSlideWithItsEntranceAndFillsTheFirstBar() {
        assertEquals(View.VISIBLE, view(R.id.slideIntro).visibility)
        assertEquals(View.GONE, view(R.id.slideVideo).visibility)
        assertEquals(View.GONE, view(R.id.slideFinal).visibility)
        assertEquals(View.GONE, view(R.id.navOverlay).visibility)
        assertTrue(view(R.id.introButtonGroup).alpha < 1f)
        val startWidth = view(R.id.bar0Fill).layoutParams.width

        passTime(4_500)

        assertTrue(view(R.id.bar0Fill).layoutParams.width > startWidth)
        assertEquals(1f, view(R.id.introButtonGroup).alpha, 0f)
    }

    private fun tap(id: Int) = assertTrue(view(id).performClick())

    private fun goToFinalSlide() {
        tap(R.id.btnLearnMoreIntro)
        tap(R.id.navNext)
        passTime(500)
    }

    @Test
    fun ctaWithABlankCodeShakesTheBoxAndFlashesTheInviteOnlyMessageForFiveSeconds() {
        goToFinalSlide()
        activity.findViewById<EditText>(R.id.inviteInput).setText("   ")
        tap(R.id.btnCta)

        assertNotNull(view(R.id.inviteWrapper).animation)
        val flash = activity.findViewById<TextView>(R.id.flashMessage)
        assertEquals(View.VISIBLE, flash.visibility)
        assertEquals("Tribe is an invite-only club", flash.text.toString())
        passTime(5_000)
        assertEquals(View.VISIBLE, flash.visibility)
        passTime(600)
        assertEquals(View.GONE, flash.visibility)
    }

    @Test
    fun eachSignInEntryAsksForTheClientIdWhileThePlaceholderIsInForce() {
        val askForId = "Add your Google Web Client ID in TribeConfig.kt first (see the comment there)."
        tap(R.id.btnGetStarted)
        assertEquals(askForId, ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        goToFinalSlide()
        tap(R.id.exploreText)
        assertEquals(askForId, ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        activity.findViewById<EditText>(R.id.inviteInput).setText("TRIBE24")
        tap(R.id.btnCta)
        assertEquals(askForId, ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view(R.id.flashMessage).visibility)
    }

    @Test
    fun inviteLabelFloatsOnFocusAndComesBackWhenTheEmptyFieldLosesIt() {
        goToFinalSlide()
        val label = view(R.id.inviteLabel)
        assertTrue(view(R.id.inviteInput).requestFocus())
        passTime(300)
        assertTrue(label.translationY < 0f)
        assertEquals(0.72f, label.scaleX, 0.001f)
        assertEquals(0.72f, label.scaleY, 0.001f)

        view(R.id.inviteInput).clearFocus()
        passTime(300)
        assertEquals(0f, label.translationY, 0f)
        assertEquals(1f, label.scaleX, 0f)
    }
}
