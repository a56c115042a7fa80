/*
 * Shows a swipeable group-creation tutorial whose pages come from a pager adapter built for the
 * create-group type, with a tab strip that follows the current page. A page-change listener
 * switches the single button's label between a skip text and a continue text, depending on whether
 * the last page is showing. Pressing that button opens the group management screen and closes this
 * one. Back instead passes the model's pin and the default pin to the pairing service before
 * closing.
 */
package de.cydenor.bicult.views.settings.groupTutorial

import android.os.Bundle
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.BicultFragmentStatePagerAdapter
import de.cydenor.bicult.extensions.PageChangeListener
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.views.settings.SettingsBaseActivity
import de.cydenor.bicult.views.settings.SettingsManageGroupActivity
import org.jetbrains.anko.startActivity
import timber.log.Timber

class SettingsCreateGroupTutorialActivity : SettingsBaseActivity() {

    override var usesCustomLayout: Boolean = true
    override val titleResId: Int
        get() = R.string.create_group_title
    /**
     * Assigned in setupViewPager, which onCreate calls right after setContentView; reading it
     * earlier throws because the property is lateinit.
     */
    private lateinit var adapter: BicultFragmentStatePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_create_group_tutorial)

        setupViewPager()
        findViewById<Button>(R.id.createGroupTutorialActivity_skipButton)
                .setOnClickListener {
                    // Launches the next screen with the reset-pin flag set to true, then finishes
                    // so back from that screen does not return here.
                    startActivity<SettingsManageGroupActivity>(Prefs.INTENT_EXTRA_RESET_PIN_ELIGIBLE to true)
                    finish()
                }
    }

    private fun setupViewPager() {
        // Set ViewPagerAdapter
        adapter = BicultFragmentStatePagerAdapter(
                BicultFragmentStatePagerAdapter.AdapterType.CREATE_GROUP, supportFragmentManager
        )
        findViewById<ViewPager>(R.id.createGroupTutorialActivity_viewPager).adapter = adapter

        // Keeps as many offscreen pages as the adapter holds, so every tutorial page stays alive
        // once created and is not rebuilt when swiping back.
        findViewById<ViewPager>(R.id.createGroupTutorialActivity_viewPager).offscreenPageLimit =
                adapter.count

        // Setup TabLayout
        findViewById<TabLayout>(R.id.createGroupTutorialActivity_tabLayout).setupWithViewPager(
                findViewById(R.id.createGroupTutorialActivity_viewPager)
        )

        // Set page change listener
        findViewById<ViewPager>(R.id.createGroupTutorialActivity_viewPager).addOnPageChangeListener(
                PageChangeListener().apply {
                    onPageSelected {
                        // True only for the last index; with three pages, selecting index 2 passes
                        // true and index 0 or 1 passes false.
                        handleButtonText(changeButtonText = it == adapter.count - 1)
                    }
                }
        )
    }

    private fun handleButtonText(changeButtonText: Boolean) {
        val targetButtonText = if (changeButtonText) {
            getString(R.string.general_continue)
        } else {
            getString(R.string.onboarding_skipTutorial)
        }
        // Sets the text only when it differs from the current label.
        if (findViewById<Button>(R.id.createGroupTutorialActivity_skipButton).text != targetButtonText) {
            findViewById<Button>(
                    R.id.createGroupTutorialActivity_skipButton
            ).text = targetButtonText
        }
    }

    override fun onBackPressed() {
        Timber.d("Reset Group Settings")
        // Reset the pin to the default pin
        pairingService.changePin(luminaireModel.pin, Prefs.DEFAULT_PIN)
        luminaireModel.pin = Prefs.DEFAULT_PIN
        finish()
    }

    /**
     * Left empty because this screen fills no settings element data.
     */
    override fun setSettingsElementData() {
        // Empty
    }
}
