package com.app.tribe

import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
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
}
