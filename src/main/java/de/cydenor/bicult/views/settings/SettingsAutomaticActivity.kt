/*
 * Builds the rows of the automatic-mode settings screen from the luminaire's hardware flags.
 * onCreate injects dependencies and sets the layout. setSettingsElementData appends to the
 * inherited settingsElements list in a fixed order: a temperature-curve link, an indirect
 * motion-sensor block, a direct motion-sensor block, then a brightness-sensor block. Each section
 * is added only when its hardware flag is set. Switch, sensitivity and timer rows get bound
 * property references into luminaireModel, so the elements read and write the model's values
 * directly rather than holding copies.
 */
package de.cydenor.bicult.views.settings

import android.os.Bundle
import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.getBicultComponent
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.settings.HeaderElement
import de.cydenor.bicult.models.settings.SensitivityElement
import de.cydenor.bicult.models.settings.SettingsActivityEnum
import de.cydenor.bicult.models.settings.SmallNavigationElement
import de.cydenor.bicult.models.settings.SwitchElement
import de.cydenor.bicult.models.settings.TimePickerElement
import java.util.Locale

/**
 * Supplies only the screen title and the element list. Everything else about showing and editing
 * the rows is inherited from SettingsBaseActivity.
 */
class SettingsAutomaticActivity : SettingsBaseActivity() {
    override val titleResId: Int = R.string.automatic_mode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs after super.onCreate and before the layout is set, so injected members
        // are filled before this activity does its own setup.
        this.getBicultComponent().inject(this)
        this.setContentView(R.layout.activity_settings_automatic)
    }

    /**
     * Adds rows without clearing the list first, so their order here is the order in which they
     * are appended.
     */
    override fun setSettingsElementData() {

        settingsElements.apply {
            // A temperature curve only makes sense with adjustable colour temperature, so
            // monochrome hardware never gets this row. Only its (empty) hint is limited to the
            // SMARTCONNECT edition; the row shows in both.
            if (!luminaireModel.hardwareProperties.isMonochrome) {
                add(
                    SmallNavigationElement(
                        title = getString(R.string.temperature_curve),
                        navigateTo = SettingsActivityEnum.TemperatureCurve,
                        hintVisibleInLuminaireEdition = LuminaireEdition.SMARTCONNECT,
                        visibleInLuminaireEdition = LuminaireEdition.BOTH
                    )
                )
            }

            /**
             * building settings for the motion sensors
             *  -> only one is available -> header is just the motion sensor
             *  -> both of them available -> header also names indirect/direct
             */
            if (luminaireModel.hardwareProperties.isIndirectMotionSensorEnabled) {
                // Since the outer check already holds, this branch turns only on whether the
                // direct sensor is absent.
                if (
                    luminaireModel.hardwareProperties.isIndirectMotionSensorEnabled &&
                    !luminaireModel.hardwareProperties.isDirectMotionSensorEnabled
                ) {
                    // With a single sensor, the plain motion-sensor title is uppercased as a whole
                    // and names no direction.
                    add(
                        HeaderElement(
                            title = getString(R.string.motion_sensor).uppercase(Locale.getDefault()),
                            visibleInLuminaireEdition = LuminaireEdition.BOTH
                        )
                    )
                } else {
                    // With both sensors, only the direction word is uppercased and the base title
                    // keeps its case. For example, strings "A" and "b" give "A B".
                    add(
                        HeaderElement(
                            title = getString(R.string.motion_sensor) + " " + getString(R.string.general_indirect).uppercase(Locale.getDefault()),
                            visibleInLuminaireEdition = LuminaireEdition.BOTH
                        )
                    )
                }

                // Each bound reference captures the light object returned by indirectLight
                // when the list is built. Later edits go to that object, not to one fetched
                // afresh.
                add(
                    SwitchElement(
                        title = getString(R.string.settings_active),
                        isChecked = luminaireModel.indirectLight::isMotionSensorActive
                    )
                )

                // Shares the sensitivity row type with the direct block; only the bound light
                // object differs.
                add(
                    SensitivityElement(
                        title = getString(R.string.sensitivity),
                        value = luminaireModel.indirectLight::motionDetectorSensitivity
                    )
                )

                // A separate switch from the active switch above, bound to whether motion may
                // toggle the light.
                add(
                    SwitchElement(
                        title = getString(R.string.activate_on_movement),
                        isChecked = luminaireModel.indirectLight::motionDetectorCanToggleLight
                    )
                )

                // The only row in this block with no title argument. It binds the shutdown timer
                // through a parameter named minute.
                add(
                    TimePickerElement(
                        minute = luminaireModel.indirectLight::motionDetectorShutdownTimer
                    )
                )
            }

            // Mirrors the indirect block. Because it is appended afterwards, on hardware with both
            // sensors the indirect rows come first.
            if (luminaireModel.hardwareProperties.isDirectMotionSensorEnabled) {
                // As in the indirect block, this reduces to the indirect sensor being absent.
                if (
                    luminaireModel.hardwareProperties.isDirectMotionSensorEnabled &&
                    !luminaireModel.hardwareProperties.isIndirectMotionSensorEnabled
                ) {
                    add(
                        HeaderElement(
                            title = getString(R.string.motion_sensor).uppercase(Locale.getDefault()),
                            visibleInLuminaireEdition = LuminaireEdition.BOTH
                        )
                    )
                } else {
                    add(
                        HeaderElement(
                            title = getString(R.string.motion_sensor) + " " + getString(R.string.general_direct).uppercase(Locale.getDefault()),
                            visibleInLuminaireEdition = LuminaireEdition.BOTH
                        )
                    )
                }

                add(
                    SwitchElement(
                        title = getString(R.string.settings_active),
                        isChecked = luminaireModel.directLight::isMotionSensorActive
                    )
                )

                add(
                    SensitivityElement(
                        title = getString(R.string.sensitivity),
                        value = luminaireModel.directLight::motionDetectorSensitivity
                    )
                )

                add(
                    SwitchElement(
                        title = getString(R.string.activate_on_movement),
                        isChecked = luminaireModel.directLight::motionDetectorCanToggleLight
                    )
                )

                add(
                    TimePickerElement(
                        minute = luminaireModel.directLight::motionDetectorShutdownTimer
                    )
                )
            }

            // Keyed only on the direct light sensor flag. Its header is not uppercased, unlike the
            // motion-sensor headers.
            if (luminaireModel.hardwareProperties.isDirectLightSensorEnabled) {
                add(
                    HeaderElement(
                        title = getString(R.string.brightness_sensor),
                        visibleInLuminaireEdition = LuminaireEdition.BOTH
                    )
                )

                // Bound to a property on luminaireModel itself, not on the direct or indirect
                // light, so one switch covers the whole luminaire.
                add(
                    SwitchElement(
                        title = getString(R.string.settings_active),
                        isChecked = luminaireModel::isBrightnessSensorActive
                    )
                )

                // Unlike the temperature-curve link, this entry sets no hint edition.
                add(
                    SmallNavigationElement(
                        title = getString(R.string.calibrate),
                        navigateTo = SettingsActivityEnum.Calibration,
                        visibleInLuminaireEdition = LuminaireEdition.BOTH
                    )
                )
            }
        }
    }
}
