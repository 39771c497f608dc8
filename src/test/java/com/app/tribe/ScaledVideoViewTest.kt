/*
 * Checks how ScaledVideoView measures itself in a 1080x1920 exact parent. For a 1920x1080 video,
 * COVER scales it until it fills the parent and spills over, and CONTAIN scales it until it fits
 * inside. When no video size is known, it must measure the same as a plain VideoView.
 */
package com.app.tribe

import android.view.View
import android.view.View.MeasureSpec
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScaledVideoViewTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Measures [view] in a 1080x1920 parent and returns its measured size. */
    private fun sizeInPortraitParent(view: View): Pair<Int, Int> {
        view.measure(
            MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY)
        )
        return view.measuredWidth to view.measuredHeight
    }

    private fun landscapeVideo(mode: ScaledVideoView.ScaleMode) = ScaledVideoView(context).apply {
        scaleMode = mode
        setVideoSize(1920, 1080)
    }

    @Test
    fun coverFillsAndCropsContainLetterboxes() {
        // COVER uses the larger scale, 1920/1080 ≈ 1.778, giving 3413x1920. CONTAIN uses the
        // smaller, 1080/1920 = 0.5625, giving 1080x607.5, which is truncated to 607.
        assertEquals(3413 to 1920, sizeInPortraitParent(landscapeVideo(ScaledVideoView.ScaleMode.COVER)))
        assertEquals(1080 to 607, sizeInPortraitParent(landscapeVideo(ScaledVideoView.ScaleMode.CONTAIN)))
    }

    @Test
    fun withoutAKnownVideoSizeItMeasuresAsAPlainVideoView() {
        // A plain VideoView measured in the same parent gives the expected size.
        assertEquals(sizeInPortraitParent(VideoView(context)), sizeInPortraitParent(ScaledVideoView(context)))
    }
}
