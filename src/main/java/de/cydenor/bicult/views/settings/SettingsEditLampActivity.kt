/*
 * Builds the settings rows for editing one lamp and appends them, in the order written here, to
 * settingsElements. The rows cover the lamp name, reactivation behavior, a reset entry, one motion
 * sensor block per light channel, manual indirect mode and the brightness sensor. Every editable
 * row gets a property reference on luminaireModel, or on one of its light channels, rather than a
 * copy of the current value. Motion sensor blocks appear only when hardwareProperties reports that
 * sensor as enabled.
 */
package de.cydenor.bicult.views.settings

import android.os.Bundle
import de.cydenor.bicult.R
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.settings.ClickableTextViewElement
import de.cydenor.bicult.models.settings.EditTextElement
import de.cydenor.bicult.models.settings.HeaderElement
import de.cydenor.bicult.models.settings.RadioButtonGroupElement
import de.cydenor.bicult.models.settings.SensitivityElement
import de.cydenor.bicult.models.settings.SettingsActivityEnum
import de.cydenor.bicult.models.settings.SettingsClickAction
import de.cydenor.bicult.models.settings.SmallNavigationElement
import de.cydenor.bicult.models.settings.SwitchElement
import de.cydenor.bicult.models.settings.TimePickerElement
import java.util.Locale

/**
 * Implements FactoryResettable alongside the reset row, whose click action is
 * SettingsClickAction.FactoryReset.
 */
class SettingsEditLampActivity : SettingsBaseActivity(), FactoryResettable {
	override val titleResId = R.string.smart_connect_edit_lamp
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings_edit_lamp)
	}
	
	/**
	 * Only appends to settingsElements and never clears it, so rows from an earlier call would
	 * stay in the list.
	 */
	override fun setSettingsElementData() {
		settingsElements.add(HeaderElement(getString(R.string.bicult_name_header)))
		// Bound to luminaireModel::lampName with isEditable set, so the element holds the property
		// itself and not a snapshot of the name.
		settingsElements.add(EditTextElement(luminaireModel::lampName, getString(R.string.change_lamp_name), getString(R.string.general_rename), isEditable = true))
		
		settingsElements.add(HeaderElement(getString(R.string.reactivation_behavior)))
		// The two titles fill the first and second buttons, both bound to the single
		// reactivationBehavior property.
		settingsElements.add(
			RadioButtonGroupElement(
				firstButtonTitle = getString(R.string.turn_back_on_previous_state), secondButtonTitle = getString(R.string.turn_back_on_automatic),
				value = luminaireModel::reactivationBehavior
			)
		)
		
		settingsElements.add(HeaderElement(getString(R.string.reset_header)))
		settingsElements.add(ClickableTextViewElement(getString(R.string.reset_to_defaults), SettingsClickAction.FactoryReset))
		
		// The indirect and direct blocks are identical except for the light channel. When both
		// sensors are enabled, the indirect block comes first.
		if (luminaireModel.hardwareProperties.isIndirectMotionSensorEnabled) {
			// The header joins two strings with a space and uppercases only the second, using the
			// device's default locale.
			settingsElements.add(HeaderElement("${getString(R.string.motion_sensor)} ${getString(R.string.general_indirect).uppercase(Locale.getDefault())}", LuminaireEdition.SMARTCONNECT))
			settingsElements.add(SwitchElement(getString(R.string.settings_active), luminaireModel.indirectLight::isMotionSensorActive, LuminaireEdition.SMARTCONNECT))
			settingsElements.add(
				SensitivityElement(
					getString(R.string.sensitivity), luminaireModel.indirectLight::motionDetectorSensitivity, LuminaireEdition.SMARTCONNECT
				)
			)
			settingsElements.add(
				SwitchElement(
					getString(R.string.activate_on_movement), luminaireModel.indirectLight::motionDetectorCanToggleLight, LuminaireEdition.SMARTCONNECT
				)
			)
			// Unlike the other rows, the time picker gets no title string, only the timer property
			// and the edition.
			settingsElements.add(TimePickerElement(luminaireModel.indirectLight::motionDetectorShutdownTimer, LuminaireEdition.SMARTCONNECT))
		}
		
		if (luminaireModel.hardwareProperties.isDirectMotionSensorEnabled) {
			settingsElements.add(HeaderElement("${getString(R.string.motion_sensor)} ${getString(R.string.general_direct).uppercase(Locale.getDefault())}", LuminaireEdition.SMARTCONNECT))
			settingsElements.add(SwitchElement(getString(R.string.settings_active), luminaireModel.directLight::isMotionSensorActive, LuminaireEdition.SMARTCONNECT))
			settingsElements.add(
				SensitivityElement(getString(R.string.sensitivity), luminaireModel.directLight::motionDetectorSensitivity, LuminaireEdition.SMARTCONNECT)
			)
			settingsElements.add(
				SwitchElement(getString(R.string.activate_on_movement), luminaireModel.directLight::motionDetectorCanToggleLight, LuminaireEdition.SMARTCONNECT)
			)
			settingsElements.add(TimePickerElement(luminaireModel.directLight::motionDetectorShutdownTimer, LuminaireEdition.SMARTCONNECT))
		}
		
		// These rows are added whatever the hardware flags say. They are filtered only by the
		// SMARTCONNECT edition tag.
		settingsElements.add(HeaderElement(getString(R.string.manual_indirect_mode), LuminaireEdition.SMARTCONNECT))
		settingsElements.add(SwitchElement(getString(R.string.settings_active), luminaireModel::isManualIndirectMode, LuminaireEdition.SMARTCONNECT))
		
		settingsElements.add(HeaderElement(getString(R.string.brightness_sensor), LuminaireEdition.SMARTCONNECT))
		settingsElements.add(SwitchElement(getString(R.string.settings_active), luminaireModel::isBrightnessSensorActive, LuminaireEdition.SMARTCONNECT))
		// Opens the Calibration screen with isInSmartConnectMode set to true.
		settingsElements.add(
			SmallNavigationElement(getString(R.string.calibrate), SettingsActivityEnum.Calibration, isInSmartConnectMode = true, visibleInLuminaireEdition = LuminaireEdition.SMARTCONNECT)
		)
	}
}
