/*
 * Runs the onboarding tutorial: a pager of onboarding pages with tabs, a Lottie animation whose
 * progress follows the swipe position, and a skip button. An intent flag read in onCreate and a
 * back-press flag decide in finish whether the QR code scanner opens next. Page selection and
 * scrolling both set the animation progress. Selecting the last page fades the button out and back
 * in with a continue label instead of the skip label. Back steps to the previous page, and only on
 * the first page does it close the screen, without opening the scanner.
 */
package de.cydenor.bicult.views.tutorial

import android.os.Bundle
import android.view.MotionEvent
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.tabs.TabLayout
import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.BicultFragmentStatePagerAdapter
import de.cydenor.bicult.extensions.PageChangeListener
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.views.BaseActivity
import de.cydenor.bicult.views.QRCodeScannerActivity
import de.cydenor.bicult.widgets.TallestChildWrappingViewPager
import org.jetbrains.anko.startActivity

class TutorialActivity : BaseActivity() {
    override val useUpperCaseTitle: Boolean
        get() = true

    override val titleResId: Int
        get() = R.string.onboarding_screenTitle

    override var disableBackNavigationArrow: Boolean = true

    private lateinit var adapter: BicultFragmentStatePagerAdapter

    /**
     * The backing value is never read; the getter spreads pages evenly over progress 0 to 1. With
     * four pages it returns 1/3, so the last page (index 3) reaches 1. It reads adapter, so it
     * works only after setupViewPager.
     */
    private var animationProgressMultiplier: Float = -1f
        get() = 1f / (adapter.count - 1f)

    /**
     * Read from the intent in handleIntent; when true, finish never opens the scanner.
     */
    private var wasCalledFromSettings: Boolean = false
    /**
     * Set only in onBackPressed just before closing, letting finish tell a back press apart from
     * the skip button.
     */
    private var finishedFromBackPress: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        // Reads the intent flag before the buttons are wired, so it is already set whenever finish
        // can run.
        handleIntent()
        setupViewPager()
        setupButtons()
    }

    private fun handleIntent() {
        wasCalledFromSettings = intent.getBooleanExtra(
                Prefs.INTENT_EXTRA_TUTORIAL_FROM_SETTINGS,
                false
        )
    }

    private fun setupViewPager() {
        // Set ViewPagerAdapter
        adapter = BicultFragmentStatePagerAdapter(
                BicultFragmentStatePagerAdapter.AdapterType.ONBOARDING, supportFragmentManager
        )
        findViewById<TallestChildWrappingViewPager>(R.id.tutorialActivity_viewPager).adapter =
                adapter

        // Every page stays alive offscreen once created, so swiping back does not rebuild them.
        findViewById<TallestChildWrappingViewPager>(
                R.id.tutorialActivity_viewPager
        ).offscreenPageLimit = adapter.count

        // Setup TabLayout
        findViewById<TabLayout>(R.id.tutorialActivity_tabLayout).setupWithViewPager(
                findViewById(R.id.tutorialActivity_viewPager)
        )

        // Set page change listener
        findViewById<ViewPager>(R.id.tutorialActivity_viewPager).addOnPageChangeListener(
                PageChangeListener().apply {
                    onPageSelected {
                        // True only on the last page. The animation also jumps to that page's
                        // keyframe: index 2 of four pages sets 2 × 1/3 ≈ 0.67.
                        handleSkipButtonVisibility(changeButtonText = it == adapter.count - 1)
                        findViewById<LottieAnimationView>(
                                R.id.tutorialActivity_animation
                        ).progress = it * animationProgressMultiplier
                    }
                    // While dragging, progress moves linearly between page keyframes: position 1
                    // with offset 0.5 among four pages gives 1/3 + 0.5/3 = 0.5.
                    @Suppress("LocalVariableName")
                    onPageScrolled { _position, _positionOffset, _positionOffsetPixels ->
                        // Animate the animationView between keyframes of individual pages
                        val targetProgress = _position * animationProgressMultiplier +
                                (_positionOffset * animationProgressMultiplier)
                        findViewById<LottieAnimationView>(
                                R.id.tutorialActivity_animation
                        ).progress = targetProgress
                    }
                }
        )
    }

    /**
     * Touches that no child view consumed reach the activity and are forwarded here, so swipes
     * outside the pager still move it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Propagate touch events to the viewpager
        return findViewById<TallestChildWrappingViewPager>(
                R.id.tutorialActivity_viewPager
        ).onTouchEvent(event)
    }

    private fun handleSkipButtonVisibility(changeButtonText: Boolean) {
        val targetButtonText = if (changeButtonText) {
            getString(R.string.general_continue)
        } else {
            getString(R.string.onboarding_skipTutorial)
        }
        // Fades to transparent, then repeats once in reverse to fade back in. The label is swapped
        // in onAnimationRepeat, while the button is fully transparent, so the change is hidden.
        val fadeOutAnimation = AlphaAnimation(1.0f, 0f).apply {
            duration = Prefs.DEFAULT_ANIMATION_DURATION
            repeatCount = 1
            repeatMode = Animation.REVERSE
            this.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                    findViewById<Button>(R.id.tutorialActivity_skipButton).text = targetButtonText
                }
                override fun onAnimationEnd(animation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {}
            })
        }

        // Animates only when the label actually has to change, so selecting another page of the
        // same kind does not flash the button.
        if (findViewById<Button>(R.id.tutorialActivity_skipButton).text != targetButtonText) {
            findViewById<Button>(R.id.tutorialActivity_skipButton).startAnimation(fadeOutAnimation)
        }
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.tutorialActivity_skipButton).run {
            setOnClickListener {
                // Skipping goes through finish, which opens the scanner unless the tutorial was
                // opened from the settings.
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Back moves one page left while not on the first page; from index 2 it shows index 1.
        if (findViewById<TallestChildWrappingViewPager>(R.id.tutorialActivity_viewPager).currentItem > 0) {
            findViewById<TallestChildWrappingViewPager>(R.id.tutorialActivity_viewPager).currentItem =
                    findViewById<TallestChildWrappingViewPager>(
                            R.id.tutorialActivity_viewPager
                    ).currentItem - 1
        } else {
            // Set before the base back handling so that, if that ends in finish, the flag is
            // already true there and the scanner stays closed.
            finishedFromBackPress = true
            super.onBackPressed()
        }
    }

    override fun finish() {
        super.finish()

        // Open scanner unless called from the settings or left via back press
        if (!wasCalledFromSettings && !finishedFromBackPress) {
            // Started after super.finish; finishing this activity does not prevent it from
            // launching another.
            startActivity<QRCodeScannerActivity>()
        }
    }
}
