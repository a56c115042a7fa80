/*
 * Declares the app's singleton Dagger graph, built from BluetoothModule and DataModule, with one
 * member-injection method for each class whose instances are created by Android or by views rather
 * than by Dagger. Calling inject on such an object fills its @Inject fields from the graph, so the
 * call must happen before those fields are read. Kotlin picks the overload by the argument's
 * static type, and each overload fills only the fields of that type and its supertypes, so a
 * subclass needs its own overload to get its own fields. Singleton bindings are created once per
 * component, so every target that injects one of them gets the same instance.
 */
package de.cydenor.bicult.infrastructure

import dagger.Component
import de.cydenor.bicult.BicultApplication
import de.cydenor.bicult.adapters.SceneAdapter
import de.cydenor.bicult.adapters.SettingsAdapter
import de.cydenor.bicult.adapters.TemperatureCurveEntryAdapter
import de.cydenor.bicult.services.PairingService
import de.cydenor.bicult.views.BluetoothBaseActivity
import de.cydenor.bicult.views.BluetoothConnectionLostActivity
import de.cydenor.bicult.views.BluetoothDisabledActivity
import de.cydenor.bicult.views.HomeActivity
import de.cydenor.bicult.views.SceneOverviewActivity
import de.cydenor.bicult.views.SplashActivity
import de.cydenor.bicult.views.firmware.FirmwareUpdateActivity
import de.cydenor.bicult.views.settings.AddToGroupFragment
import de.cydenor.bicult.views.settings.SettingsAutomaticActivity
import de.cydenor.bicult.views.settings.SettingsBaseActivity
import de.cydenor.bicult.views.settings.SettingsCalibrationActivity
import de.cydenor.bicult.views.settings.SettingsCalibrationPageFragment
import de.cydenor.bicult.views.settings.SettingsEditGroupActivity
import de.cydenor.bicult.views.settings.SettingsEditLampActivity
import de.cydenor.bicult.views.settings.SettingsGeneralActivity
import de.cydenor.bicult.views.settings.SettingsLocationActivity
import de.cydenor.bicult.views.settings.SettingsManageGroupActivity
import de.cydenor.bicult.views.settings.SettingsTemperatureCurveActivity
import de.cydenor.bicult.widgets.AutoModeButton
import de.cydenor.bicult.widgets.GroupOverviewWidget
import de.cydenor.bicult.widgets.LampWidget
import de.cydenor.bicult.widgets.SpinnerCouplingView
import de.cydenor.bicult.widgets.TemperatureCurveEntryWidget
import de.cydenor.bicult.widgets.TemperatureCurveWidget
import de.cydenor.bicult.widgets.TemperatureSlider
import javax.inject.Singleton

@Singleton
@Component(modules = [BluetoothModule::class, DataModule::class])
interface BicultComponent {
  fun inject(bicultApplication: BicultApplication)


  fun inject(sceneAdapter: SceneAdapter)
  fun inject(settingsAdapter: SettingsAdapter)
  fun inject(adapter: TemperatureCurveEntryAdapter)


  fun inject(pairingService: PairingService)


  fun inject(bluetoothBaseActivity: BluetoothBaseActivity)
  fun inject(bluetoothConnectionLostActivity: BluetoothConnectionLostActivity)
  fun inject(bluetoothDisabledActivity: BluetoothDisabledActivity)

  fun inject(homeActivity: HomeActivity)
  fun inject(sceneOverviewActivity: SceneOverviewActivity)

  fun inject(splashActivity: SplashActivity)

  fun inject(firmwareUpdateActivity: FirmwareUpdateActivity)


  fun inject(addToGroupFragment: AddToGroupFragment)
  fun inject(settingsAutomaticActivity: SettingsAutomaticActivity)
  fun inject(settingsBaseActivity: SettingsBaseActivity)
  fun inject(settingsCalibrationActivity: SettingsCalibrationActivity)
  fun inject(settingsCalibrationPageFragment: SettingsCalibrationPageFragment)
  fun inject(settingsEditGroupActivity: SettingsEditGroupActivity)
  fun inject(settingsEditLampActivity: SettingsEditLampActivity)
  fun inject(settingsGeneralActivity: SettingsGeneralActivity)
  fun inject(settingsLocationActivity: SettingsLocationActivity)
  fun inject(settingsManageGroupActivity: SettingsManageGroupActivity)
  fun inject(settingsTemperatureCurveActivity: SettingsTemperatureCurveActivity)


  /**
   * Views are not built by Dagger, so their injected fields stay unset until one of these
   * overloads is called on them.
   */
  fun inject(view: AutoModeButton)
  fun inject(groupOverviewWidget: GroupOverviewWidget)
  fun inject(view: LampWidget)
  fun inject(view: SpinnerCouplingView)
  fun inject(temperatureCurveEntryView: TemperatureCurveEntryWidget)
  fun inject(temperatureCurveView: TemperatureCurveWidget)
  fun inject(temperatureSlider: TemperatureSlider)
}
