/*
 * Runs a three-slide onboarding story, then Google sign-in, then a bundled web quiz that talks to
 * a remote service. goToSlide is the only way slides change. It cancels the pending advance and
 * text cues, sets the three progress fills, cross-fades the slides, starts or pauses the videos,
 * and finally calls startTimer. startTimer animates the current bar and, on the middle slide only,
 * posts the next auto-advance. A successful credential hides the slides and loads the quiz WebView
 * 1.5 s later; the page then calls QuizBridge, whose requests run on the executor and report back
 * through global JavaScript callbacks on the UI thread.
 */
package com.app.tribe

import android.animation.ValueAnimator
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.CycleInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RawRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Views and timer state are touched on the main thread; executor tasks reach the UI only through
 * runOnWebView.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Every delayed runnable (auto-advance, text cues, flash hide, quiz load) is posted here, so
     * onDestroy can drop them all with one call.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Length of each timed slide in milliseconds, and the full-bar duration that resumeTimer
     * scales from.
     */
    private val slideDuration = 14_000L
    private var currentIndex = 0

    private lateinit var slideIntro: View
    private lateinit var slideVideo: View
    private lateinit var slideFinal: View
    private lateinit var slides: List<View>

    private lateinit var introContent: View
    private lateinit var introLogoBlock: View
    private lateinit var introText: View
    private lateinit var introSubtext: View
    private lateinit var introButtonGroup: View
    /**
     * Makes the entrance fade play once; returning to slide 0 later shows the intro without
     * replaying it.
     */
    private var introEntrancePlayed = false

    private lateinit var progressTracks: List<FrameLayout>
    private lateinit var progressFills: List<View>
    /**
     * The single running bar animation; animateBar always cancels the old one before creating a
     * new one.
     */
    private var barAnimator: ValueAnimator? = null
    /**
     * Last bar fraction reached, 0 to 1, shared by animateBar, pauseTimer and resumeTimer so a
     * hold resumes where the bar stopped.
     */
    private var barElapsedFraction = 0f
    /**
     * Full duration of the current bar, not the time left, so repeated pause/resume cycles always
     * compute from the same total.
     */
    private var barDurationForCurrent = slideDuration
    /**
     * Pending auto-advance, kept so cancelSlideTimer can remove exactly this runnable.
     */
    private var slideRunnable: Runnable? = null

    private lateinit var navOverlay: View
    private lateinit var flashMessage: TextView

    private lateinit var videoBg: ScaledVideoView
    private lateinit var videoConfetti: ScaledVideoView
    private lateinit var videoConfettiWrap: View
    private lateinit var videoH2: TextView
    private lateinit var videoP: TextView
    /**
     * Pending caption runnables for the middle slide, held so cancelTextChanges can remove them.
     */
    private val textChangeRunnables = mutableListOf<Runnable>()
    /**
     * Limits the confetti to the first time the final slide is shown in this activity instance.
     */
    private var hasPlayedConfetti = false

    private lateinit var inviteInput: EditText
    private lateinit var inviteWrapper: View
    private lateinit var inviteLabel: TextView

    private lateinit var signedInState: View
    private lateinit var signedInText: TextView
    private lateinit var quizWebView: WebView

    /**
     * Runs bridge HTTP requests off the UI thread, adding threads as concurrent requests need
     * them.
     */
    private val executor = Executors.newCachedThreadPool()
    private lateinit var credentialManager: CredentialManager
    /**
     * Handle for the in-flight credential request; replaced on each launch and cancelled on
     * destroy.
     */
    private var signInCancellationSignal: CancellationSignal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        credentialManager = CredentialManager.create(this)

        slideIntro = findViewById(R.id.slideIntro)
        slideVideo = findViewById(R.id.slideVideo)
        slideFinal = findViewById(R.id.slideFinal)
        // The list order fixes the slide indices as 0 intro, 1 video and 2 final; progressTracks
        // and progressFills use the same order, because setFillFraction indexes both lists with
        // one index.
        slides = listOf(slideIntro, slideVideo, slideFinal)

        introContent = findViewById(R.id.introContent)
        introLogoBlock = findViewById(R.id.introLogoBlock)
        introText = findViewById(R.id.introText)
        introSubtext = findViewById(R.id.introSubtext)
        introButtonGroup = findViewById(R.id.introButtonGroup)

        progressTracks = listOf(
            findViewById(R.id.bar0),
            findViewById(R.id.bar1),
            findViewById(R.id.bar2)
        )
        progressFills = listOf(
            findViewById(R.id.bar0Fill),
            findViewById(R.id.bar1Fill),
            findViewById(R.id.bar2Fill)
        )

        navOverlay = findViewById(R.id.navOverlay)
        flashMessage = findViewById(R.id.flashMessage)

        videoBg = findViewById(R.id.videoBg)
        videoConfetti = findViewById(R.id.videoConfetti)
        videoConfettiWrap = findViewById(R.id.videoConfettiWrap)
        videoH2 = findViewById(R.id.videoH2)
        videoP = findViewById(R.id.videoP)

        inviteInput = findViewById(R.id.inviteInput)
        inviteWrapper = findViewById(R.id.inviteWrapper)
        inviteLabel = findViewById(R.id.inviteLabel)

        signedInState = findViewById(R.id.signedInState)
        signedInText = findViewById(R.id.signedInText)
        quizWebView = findViewById(R.id.quizWebView)

        // Setup runs after every lookup because the listeners read the lateinit fields;
        // goToSlide(0) comes last so the first slide starts with everything wired.
        setUpVideos()
        setUpInviteCodeField()
        setUpNav()
        setUpClicks()

        goToSlide(0)
    }

    override fun onDestroy() {
        signInCancellationSignal?.cancel()
        // Passing null removes every posted callback, including a pending quiz load, so nothing
        // runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        barAnimator?.cancel()
        // shutdownNow interrupts running requests and discards queued ones.
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Addresses a raw resource by package name and numeric resource id.
     */
    private fun rawResourceUri(@RawRes id: Int): Uri = Uri.parse("android.resource://$packageName/$id")

    private fun setUpVideos() {
        videoBg.scaleMode = ScaledVideoView.ScaleMode.COVER
        videoBg.setVideoSize(720, 1280)
        videoBg.setVideoURI(rawResourceUri(R.raw.tribe_introduction))
        // Returning true marks the error as handled; the failure is only logged, and slide timing
        // carries on independently.
        videoBg.setOnErrorListener { _, what, extra ->
            Log.e("TribeVideo", "videoBg playback error: what=$what extra=$extra")
            true
        }

        videoConfetti.scaleMode = ScaledVideoView.ScaleMode.CONTAIN
        videoConfetti.setVideoSize(640, 640)
        videoConfetti.setVideoURI(rawResourceUri(R.raw.nice_confetti))
        // Looping is switched off once the player is prepared, so the confetti plays a single
        // pass.
        videoConfetti.setOnPreparedListener { mp -> mp.isLooping = false }
        videoConfetti.setOnErrorListener { _, what, extra ->
            Log.e("TribeVideo", "videoConfetti playback error: what=$what extra=$extra")
            true
        }

        // Shift confetti upward by 15% of its height once it has been laid out.
        if (videoConfettiWrap.isLaidOut && !videoConfettiWrap.isLayoutRequested) {
            // With a current layout the height is final; for example, a height of 400 px gives an
            // offset of -60 px.
            videoConfettiWrap.translationY = videoConfettiWrap.height * -0.15f
        } else {
            // Otherwise the offset waits for the next layout; the listener removes itself first,
            // so the offset is applied once and not on every later relayout.
            videoConfettiWrap.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, l: Int, t: Int, r: Int, b: Int,
                    oldL: Int, oldT: Int, oldR: Int, oldB: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    v.translationY = v.height * -0.15f
                }
            })
        }
    }

    private fun goToSlide(index: Int) {
        // Out-of-range steps clamp: -1 becomes 0 and 3 becomes 2, so stepping past either end
        // re-enters the edge slide.
        val clamped = index.coerceIn(0, slides.size - 1)
        currentIndex = clamped

        // Cancelled before anything else, so a stale advance or caption from the previous slide
        // cannot fire into the new one.
        cancelSlideTimer()
        cancelTextChanges()

        // The tap-and-hold overlay exists only on the middle slide; the intro and final slides
        // rely on their own buttons.
        navOverlay.visibility = if (clamped == 0 || clamped == slides.size - 1) View.GONE else View.VISIBLE

        // Bars before the current one are full, and the current and later bars are empty; entering
        // slide 2 gives 1, 1, 0 until startTimer fills bar 2.
        for (i in progressFills.indices) {
            when {
                i < clamped -> {
                    setFillFraction(i, 1f)
                }

                i == clamped -> {
                    // Stops the old animation first so its update listener cannot overwrite the
                    // reset to zero.
                    barAnimator?.cancel()
                    setFillFraction(i, 0f)
                }

                else -> setFillFraction(i, 0f)
            }
        }

        for ((i, slide) in slides.withIndex()) {
            // Clears any earlier listener and stops a fade in progress, so rapid navigation starts
            // each fade from the slide's current alpha.
            slide.animate().setListener(null).cancel()
            if (i == clamped) {
                // Made visible before the 400 ms fade-in so the alpha change can be seen.
                slide.visibility = View.VISIBLE
                slide.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
            } else if (slide.visibility == View.VISIBLE) {
                // Only slides still showing fade out; each is then set to GONE so it stops drawing
                // and taking touches.
                slide.animate()
                    .alpha(0f)
                    .setDuration(400)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .withEndAction { slide.visibility = View.GONE }
                    .start()
            }
        }

        if (clamped == 0 && !introEntrancePlayed) {
            introEntrancePlayed = true
            playIntroEntrance()
        }

        if (clamped == 1) {
            // The background video restarts from the beginning on every visit to slide 1 and is
            // paused on any other slide; the captions are rescheduled to match.
            videoBg.seekTo(0)
            videoBg.start()
            scheduleTextChanges()
        } else {
            videoBg.pause()
        }

        if (clamped == slides.size - 1 && !hasPlayedConfetti) {
            videoConfetti.seekTo(0)
            videoConfetti.start()
            hasPlayedConfetti = true
        }

        // Runs last because startTimer reads currentIndex and draws over the fills set above.
        startTimer()
    }

    private fun playIntroEntrance() {
        val easeInOut = AccelerateDecelerateInterpolator()
        // Content starts 20 dp lower and settles over 500 ms; at a density of 2.0 that is a 40 px
        // offset.
        introContent.translationY = 20f * resources.displayMetrics.density
        introContent.animate().translationY(0f).setDuration(500).setInterpolator(DecelerateInterpolator()).start()

        // Timeline: the logo fades in over 0–1 s, the heading and subtext over 1–3 s, and the
        // buttons over 1–4 s.
        introLogoBlock.alpha = 0f
        introText.alpha = 0f
        introSubtext.alpha = 0f
        introButtonGroup.alpha = 0f
        introLogoBlock.animate().alpha(1f).setDuration(1000).setInterpolator(easeInOut).setStartDelay(0).start()
        introText.animate().alpha(1f).setDuration(2000).setInterpolator(easeInOut).setStartDelay(1000).start()
        introSubtext.animate().alpha(1f).setDuration(2000).setInterpolator(easeInOut).setStartDelay(1000).start()
        introButtonGroup.animate().alpha(1f).setDuration(3000).setInterpolator(easeInOut).setStartDelay(1000).start()
    }

    private fun startTimer() {
        // The intro bar fills over 14 s but no advance is posted, so slide 0 waits for a button.
        if (currentIndex == 0) {
            animateBar(0, from = 0f, durationMs = slideDuration)
            return
        }
        // The final slide shows a full bar with no timer; the story stops there.
        if (currentIndex >= slides.size - 1) {
            setFillFraction(currentIndex, 1f)
            return
        }
        // The bar and the posted advance share the same 14 s, so the bar reaches full as the slide
        // changes. The runnable reads currentIndex only when it fires.
        animateBar(currentIndex, from = 0f, durationMs = slideDuration, totalDuration = slideDuration)
        val r = Runnable { goToSlide(currentIndex + 1) }
        slideRunnable = r
        handler.postDelayed(r, slideDuration)
    }

    private fun pauseTimer() {
        // Slide 0 has no posted advance to hold.
        if (currentIndex == 0) return
        // The pending advance is dropped, then the bar's value is read before cancelling, since a
        // cancelled animator stops updating; the fill is pinned to that fraction. With no
        // animator, the previous barElapsedFraction is kept.
        cancelSlideTimer()
        (barAnimator?.animatedValue as? Float)?.let { barElapsedFraction = it }
        barAnimator?.cancel()
        setFillFraction(currentIndex, barElapsedFraction)
        if (currentIndex == 1) videoBg.pause()
    }

    private fun resumeTimer() {
        if (currentIndex == 0) return
        if (currentIndex == 1) videoBg.start()
        // Time left scales the total by the unfilled share: 14000 × (1 − 0.25) = 10500 ms.
        val remaining = (barDurationForCurrent * (1f - barElapsedFraction)).toLong()
        // A bar that is already full reschedules nothing.
        if (remaining <= 0L) return
        // Resuming from 0.25 over 10500 ms fills at the same rate as 0 to 1 over 14000 ms, and
        // totalDuration keeps 14 s as the base for the next pause.
        animateBar(currentIndex, from = barElapsedFraction, durationMs = remaining, totalDuration = barDurationForCurrent)
        val r = Runnable { goToSlide(currentIndex + 1) }
        slideRunnable = r
        handler.postDelayed(r, remaining)
    }

    private fun cancelSlideTimer() {
        // Removes only the pending advance; the bar animator is left running.
        slideRunnable?.let { handler.removeCallbacks(it) }
        slideRunnable = null
    }

    private fun animateBar(index: Int, from: Float, durationMs: Long, totalDuration: Long = durationMs) {
        barAnimator?.cancel()
        // Recorded before starting, so resumeTimer always scales from the whole bar length.
        barDurationForCurrent = totalDuration
        barAnimator = ValueAnimator.ofFloat(from, 1f).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val f = anim.animatedValue as Float
                // Each frame records the fraction so pauseTimer can fall back to it.
                barElapsedFraction = f
                setFillFraction(index, f)
            }
            start()
        }
    }

    private fun setFillFraction(index: Int, fraction: Float) {
        val track = progressTracks[index]
        val fill = progressFills[index]
        val totalWidth = track.width
        // Wait for the track to be laid out before sizing the fill.
        if (totalWidth == 0 && (!track.isLaidOut || track.isLayoutRequested)) {
            // Defers until the track has a width, then re-applies the same index and fraction; the
            // listener removes itself so it fires once.
            track.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, l: Int, t: Int, r: Int, b: Int,
                    oldL: Int, oldT: Int, oldR: Int, oldB: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    setFillFraction(index, fraction)
                }
            })
            return
        }
        val lp = fill.layoutParams
        // Width in pixels: a 300 px track at 0.4 gives 120 px. Fractions outside 0 to 1 are
        // clamped, and reassigning layoutParams triggers a relayout.
        lp.width = (totalWidth * fraction.coerceIn(0f, 1f)).toInt()
        fill.layoutParams = lp
    }

    /**
     * One timed caption, with delayMs measured from when scheduleTextChanges runs.
     */
    private data class TextChange(val title: String, val desc: String, val delayMs: Long)

    private fun scheduleTextChanges() {
        /**
         * Cleared first so re-entering slide 1 never stacks two sets of captions.
         */
        cancelTextChanges()
        /**
         * Captions land at 0, 4 s and 9 s, all inside the 14 s slide. Each swaps the text at once,
         * then fades both lines in from transparent over 4 s.
         */
        listOf(
            TextChange("Exclusive benefits on", "Dining", 0L),
            TextChange("Exclusive benefits on", "Live Events", 4000L),
            TextChange("Exclusive benefits on", "Travel", 9000L)
        ).forEach { item ->
            val r = Runnable {
                videoH2.text = item.title
                videoP.text = item.desc
                videoH2.alpha = 0f
                videoP.alpha = 0f
                val easeInOut = AccelerateDecelerateInterpolator()
                videoH2.animate().alpha(1f).setDuration(4000).setInterpolator(easeInOut).start()
                videoP.animate().alpha(1f).setDuration(4000).setInterpolator(easeInOut).start()
            }
            textChangeRunnables.add(r)
            handler.postDelayed(r, item.delayMs)
        }
    }

    private fun cancelTextChanges() {
        // Removes only captions not yet run; a fade already started finishes.
        textChangeRunnables.forEach(handler::removeCallbacks)
        textChangeRunnables.clear()
    }

    private fun floatInviteLabel(shouldFloat: Boolean) {
        // The floated label rises by half the wrapper height plus 4 px and shrinks to 72%; for
        // example, a 56 px wrapper gives -32 px.
        val targetY = if (shouldFloat) -(inviteWrapper.height / 2f + 4f) else 0f
        val targetScale = if (shouldFloat) 0.72f else 1f
        inviteLabel.animate().translationY(targetY).scaleX(targetScale).scaleY(targetScale).setDuration(200).start()
    }

    private fun setUpInviteCodeField() {
        // Updates only on focus change: the label stays floated while the field holds text and
        // drops back only when unfocused and empty.
        inviteInput.setOnFocusChangeListener { _, hasFocus ->
            floatInviteLabel(hasFocus || inviteInput.text.isNotEmpty())
        }
    }

    private fun setUpNav() {
        val navPrev = findViewById<View>(R.id.navPrev)
        val navNext = findViewById<View>(R.id.navNext)
        // Steps past either end are clamped by goToSlide.
        navPrev.setOnClickListener { goToSlide(currentIndex - 1) }
        navNext.setOnClickListener { goToSlide(currentIndex + 1) }
        // Press-and-hold pauses the timer; lifting or cancelling resumes it.
        // Returns false so the touch is not consumed.
        val pauseResumeTouch = View.OnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> pauseTimer()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> resumeTimer()
            }
            false
        }
        navOverlay.setOnTouchListener(pauseResumeTouch)
    }

    private fun setUpClicks() {
        // Get started and Explore go straight to sign-in; Learn more jumps to the video slide.
        findViewById<View>(R.id.btnGetStarted).setOnClickListener { launchGoogleSignIn() }
        findViewById<View>(R.id.btnLearnMoreIntro).setOnClickListener { goToSlide(1) }
        findViewById<View>(R.id.exploreText).setOnClickListener { launchGoogleSignIn() }
        findViewById<View>(R.id.btnCta).setOnClickListener {
            // Only checks that the trimmed entry is non-empty; a whitespace-only entry triggers
            // the shake and the message.
            val code = inviteInput.text.toString().trim()
            if (code.isNotEmpty()) {
                launchGoogleSignIn()
            } else {
                shakeInviteBox()
                showFlashMessage("Tribe is an invite-only club")
            }
        }
    }

    private fun shakeInviteBox() {
        // A 12 px horizontal offset driven by CycleInterpolator(5) gives five swings in 1 s and
        // ends at rest; TranslateAnimation moves the drawing, not the view's layout position.
        val shake = TranslateAnimation(0f, 12f, 0f, 0f).apply {
            duration = 1000
            interpolator = CycleInterpolator(5f)
        }
        inviteWrapper.startAnimation(shake)
    }

    /**
     * Kept as one instance so showFlashMessage can remove it before reposting; it fades the
     * message out over 500 ms, then sets GONE.
     */
    private val hideFlashRunnable = Runnable {
        flashMessage.animate().alpha(0f).setDuration(500).setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { flashMessage.visibility = View.GONE }.start()
    }

    private fun showFlashMessage(text: String) {
        flashMessage.text = text
        flashMessage.visibility = View.VISIBLE
        flashMessage.alpha = 0f
        flashMessage.animate().alpha(1f).setDuration(500).setInterpolator(AccelerateDecelerateInterpolator()).start()
        // Reposting restarts the countdown: messages at 0 s and 3 s hide at 8 s.
        handler.removeCallbacks(hideFlashRunnable)
        handler.postDelayed(hideFlashRunnable, 5_000)
    }

    private fun generateNonce(): String {
        // 32 SecureRandom bytes hashed with SHA-256 and hex-encoded give 64 lowercase hex
        // characters, fresh for each sign-in attempt.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun launchGoogleSignIn() {
        if (TribeConfig.GOOGLE_WEB_CLIENT_ID.startsWith("YOUR_")) {
            Toast.makeText(
                this,
                "Add your Google Web Client ID in TribeConfig.kt first (see the comment there).",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        val googleIdOption = GetSignInWithGoogleOption.Builder(TribeConfig.GOOGLE_WEB_CLIENT_ID)
            .setNonce(generateNonce())
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // Cancels any earlier request so only the latest one can deliver a result.
        signInCancellationSignal?.cancel()
        val cancellation = CancellationSignal().also { signInCancellationSignal = it }

        // Callbacks run on the main executor so they can update views directly; failures,
        // including the user dismissing the sheet, arrive in onError and show as a toast.
        credentialManager.getCredentialAsync(
            this,
            request,
            cancellation,
            ContextCompat.getMainExecutor(this),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    handleSignInResult(result)
                }

                override fun onError(e: GetCredentialException) {
                    Toast.makeText(this@MainActivity, "Sign-in failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    private fun handleSignInResult(result: GetCredentialResponse) {
        val credential = result.credential
        // Sign in with Google returns a CustomCredential of this type; createFrom parses its data
        // Bundle. Any other credential is rejected with a toast.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            onSignedIn(GoogleIdTokenCredential.createFrom(credential.data))
        } else {
            Toast.makeText(this, "Unexpected credential type", Toast.LENGTH_SHORT).show()
        }
    }

    private fun onSignedIn(googleIdTokenCredential: GoogleIdTokenCredential) {
        // Hides all slides, the overlay and the header directly, without going through goToSlide.
        slideIntro.visibility = View.GONE
        slideVideo.visibility = View.GONE
        slideFinal.visibility = View.GONE
        navOverlay.visibility = View.GONE
        findViewById<View>(R.id.header).visibility = View.GONE

        signedInText.text = "Signed in as ${googleIdTokenCredential.id}"
        signedInState.visibility = View.VISIBLE
        // The signed-in note shows for 1.5 s before the quiz replaces it; onDestroy clears this
        // post if the activity goes first.
        handler.postDelayed(::loadQuizScreen, 1_500)
    }

    private fun loadQuizScreen() {
        signedInState.visibility = View.GONE

        val quizColor = ContextCompat.getColor(this, R.color.quiz_purple)
        window.statusBarColor = quizColor
        window.navigationBarColor = quizColor
        findViewById<View>(R.id.root).setBackgroundColor(quizColor)

        // JavaScript is needed for the bridge and its callbacks; DOM storage lets the page keep
        // local state.
        quizWebView.settings.javaScriptEnabled = true
        quizWebView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        quizWebView.webViewClient = WebViewClient()
        // Exposed to the page as window.AndroidBridge; only methods marked @JavascriptInterface
        // are callable from it.
        quizWebView.addJavascriptInterface(QuizBridge(), "AndroidBridge")
        quizWebView.loadUrl("file:///android_asset/index.html")
        quizWebView.visibility = View.VISIBLE
    }

    /**
     * evaluateJavascript must run on the UI thread, so results from executor tasks hop through
     * runOnUiThread; the script's return value is ignored.
     */
    private fun runOnWebView(js: String) = runOnUiThread { quizWebView.evaluateJavascript(js, null) }

    /**
     * JSONObject.quote adds surrounding double quotes and escapes quotes, backslashes and control
     * characters, so the text forms a valid JS string argument; a"b becomes "a\"b".
     */
    private fun jsStringLiteral(s: String): String = JSONObject.quote(s)

    /**
     * {"error":"Quiz closed"} yields that text. {} or a blank error falls back to "Request failed
     * (HTTP 500)" for code 500. A body that is not JSON is returned as is, and an empty body also
     * falls back.
     */
    private fun extractErrorMessage(body: String, code: Int): String {
        return try {
            JSONObject(body).optString("error").ifBlank { "Request failed (HTTP $code)" }
        } catch (e: Exception) {
            body.ifBlank { "Request failed (HTTP $code)" }
        }
    }

    inner class QuizBridge {
        /**
         * Opened on the first bridge call that needs it; MODE_PRIVATE keeps the file to this app.
         */
        private val prefs by lazy { getSharedPreferences("quiz_prefs", Context.MODE_PRIVATE) }

        /**
         * Returns an empty string when no name is saved; the elvis covers the nullable return
         * type.
         */
        @JavascriptInterface
        fun getSavedUsername(): String = prefs.getString("username", "") ?: ""

        @JavascriptInterface
        fun saveUsername(name: String) {
            // apply queues the write and returns at once.
            prefs.edit().putString("username", name).apply()
        }

        /**
         * Bridge methods are called on a WebView thread. The network work moves to the executor
         * and the method returns at once; the page hears the outcome later through a window
         * callback.
         */
        @JavascriptInterface
        fun fetchQuiz(userId: String, quizId: String) {
            executor.execute {
                try {
                    // Both ids are URL-encoded so spaces or & cannot break the query: "a b&c"
                    // becomes "a+b%26c".
                    val encodedUser = URLEncoder.encode(userId, "UTF-8")
                    val encodedQuiz = URLEncoder.encode(quizId, "UTF-8")
                    val url = URL("$API_BASE_URL/get_quiz_db.php?userId=$encodedUser&quizId=$encodedQuiz")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = TIMEOUT_MS
                        readTimeout = TIMEOUT_MS
                    }
                    // Reading responseCode sends the request. A non-2xx body comes from
                    // errorStream, which can be null, giving an empty string.
                    val code = conn.responseCode
                    val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                        ?: ""
                    conn.disconnect()
                    // A 2xx body is passed raw for the page to parse; 403 is reported as already
                    // played, and any other status as a general error.
                    when {
                        code in 200..299 ->
                            runOnWebView("window.__onQuizSuccess(${jsStringLiteral(body)});")
                        code == HttpURLConnection.HTTP_FORBIDDEN ->
                            runOnWebView("window.__onQuizAlreadyPlayed(${jsStringLiteral(extractErrorMessage(body, code))});")
                        else ->
                            runOnWebView("window.__onQuizError(${jsStringLiteral(extractErrorMessage(body, code))});")
                    }
                } catch (e: Exception) {
                    // Connection failures, timeouts and read errors land here; a null exception
                    // message falls back to "Network error".
                    runOnWebView("window.__onQuizError(${jsStringLiteral(e.message ?: "Network error")});")
                }
            }
        }

        @JavascriptInterface
        fun submitAttempt(userId: String, quizId: String, score: Int) {
            executor.execute {
                try {
                    // The body is a JSON object with userIdentifier and quizId as strings and
                    // score as a number.
                    val json = JSONObject().apply {
                        put("userIdentifier", userId)
                        put("score", score)
                        put("quizId", quizId)
                    }
                    val url = URL("$API_BASE_URL/submit_attempt.php")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        // doOutput allows a request body, which must be written before
                        // responseCode is read.
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        connectTimeout = TIMEOUT_MS
                        readTimeout = TIMEOUT_MS
                    }
                    conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                        ?: ""
                    conn.disconnect()
                    // Success passes the raw reply to the page; any other status goes through
                    // extractErrorMessage.
                    if (code in 200..299) {
                        runOnWebView("window.__onSubmitSuccess(${jsStringLiteral(body)});")
                    } else {
                        runOnWebView("window.__onSubmitError(${jsStringLiteral(extractErrorMessage(body, code))});")
                    }
                } catch (e: Exception) {
                    runOnWebView("window.__onSubmitError(${jsStringLiteral(e.message ?: "Network error")});")
                }
            }
        }
    }

    /**
     * API_BASE_URL is a getter, so the property is read on every request and a change applies to
     * the next call.
     */
    companion object {
        // The system property tribe.apiBaseUrl points the app at another quiz service.
        private val API_BASE_URL get() = System.getProperty("tribe.apiBaseUrl", "https://quiz-service.example/api")
        /**
         * Applied separately to connecting and reading, so one request can wait up to 15 s at each
         * stage.
         */
        private const val TIMEOUT_MS = 15_000
    }
}
