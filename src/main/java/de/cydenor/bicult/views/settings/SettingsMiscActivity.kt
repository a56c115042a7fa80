/*
 * Settings screen for miscellaneous entries. After the base class creates the activity, the layout
 * is set and setSettingsElementData adds three navigation rows (imprint, licenses, contact) and
 * then a tutorial element to the shared settingsElements list.
 */
package de.cydenor.bicult.views.settings

import android.os.Bundle

import de.cydenor.bicult.R
import de.cydenor.bicult.models.settings.SettingsActivityEnum
import de.cydenor.bicult.models.settings.SmallNavigationElement
import de.cydenor.bicult.models.settings.TutorialElement

class SettingsMiscActivity : SettingsBaseActivity() {

    override val titleResId = R.string.others

    // region > Lifecycle methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_misc)

        setupModel()
    }

    // endregion

    // region > Settings model

    override fun setSettingsElementData() {
        // Each navigation row pairs a localized label with the SettingsActivityEnum value it leads
        // to, and rows are appended in the order listed here.
        settingsElements.add(SmallNavigationElement(getString(R.string.settings_imprint), SettingsActivityEnum.SiteNotice))
        settingsElements.add(SmallNavigationElement(getString(R.string.settings_licenses), SettingsActivityEnum.Licences))
        settingsElements.add(SmallNavigationElement(getString(R.string.contact), SettingsActivityEnum.Contact))
        settingsElements.add(TutorialElement())
    }

    private fun setupModel() {

    }

    // endregion

}
