package com.app.tribe

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class ScaledVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : VideoView(context, attrs) {

    enum class ScaleMode { COVER, CONTAIN } // COVER = fill & crop, CONTAIN = letterbox

    var scaleMode: ScaleMode = ScaleMode.COVER

    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Both values must be positive for scaling to take effect; requestLayout re-runs onMeasure.
     */
    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentW = MeasureSpec.getSize(widthMeasureSpec)
        val parentH = MeasureSpec.getSize(heightMeasureSpec)

        // Without a known video size and a nonzero parent size there is no ratio to compute, so
        // VideoView's own measuring is used and division by zero is avoided.
        if (videoWidth <= 0 || videoHeight <= 0 || parentW <= 0 || parentH <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // E.g. 1920x1080 video, 1080x1920 parent: 1.78 > 0.56, so COVER gives 3413x1920 and
        // CONTAIN 1080x607.
        val videoAR = videoWidth.toFloat() / videoHeight
        val parentAR = parentW.toFloat() / parentH

        val (targetW, targetH) = when (scaleMode) {
            ScaleMode.COVER -> if (videoAR > parentAR) {
                // video is wider → scale to cover height, crop width
                val scaledW = (parentH * videoAR).toInt()
                scaledW to parentH
            } else {
                // video is taller → scale to cover width, crop height
                val scaledH = (parentW / videoAR).toInt()
                parentW to scaledH
            }

            ScaleMode.CONTAIN -> if (videoAR < parentAR) {
                // video is taller → fit height, pad width
                val scaledW = (parentH * videoAR).toInt()
                scaledW to parentH
            } else {
                // video is wider → fit width, pad height
                val scaledH = (parentW / videoAR).toInt()
                parentW to scaledH
            }
        }

        setMeasuredDimension(targetW, targetH)
    }
}
