/*
 * Builds the app's object graph and hands it to the Android classes, adapters and widgets that ask
 * for it. The graph holds one shared instance each of the scene store, the luminaire model, and
 * the pairing, Bicult and discovery services. A caller gets a Builder, supplies a BluetoothModule
 * and calls build(), whose constructor runs initialize() to wire the providers in dependency
 * order. After that, each inject overload fills one target's fields with instances from those
 * providers, through the per-class MembersInjector helpers. Every provider is wrapped in
 * DoubleCheck, so all targets injected by one component share the same five instances, each
 * created on its first request.
 */
package de.cydenor.bicult.infrastructure;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import de.cydenor.bicult.BicultApplication;
import de.cydenor.bicult.BicultApplication_MembersInjector;
import de.cydenor.bicult.adapters.SceneAdapter;
import de.cydenor.bicult.adapters.SceneAdapter_MembersInjector;
import de.cydenor.bicult.adapters.SettingsAdapter;
import de.cydenor.bicult.adapters.SettingsAdapter_MembersInjector;
import de.cydenor.bicult.adapters.TemperatureCurveEntryAdapter;
import de.cydenor.bicult.adapters.TemperatureCurveEntryAdapter_MembersInjector;
import de.cydenor.bicult.models.LuminaireModel;
import de.cydenor.bicult.persistence.SceneRealm;
import de.cydenor.bicult.services.BicultService;
import de.cydenor.bicult.services.DiscoveryService;
import de.cydenor.bicult.services.PairingService;
import de.cydenor.bicult.views.BluetoothBaseActivity;
import de.cydenor.bicult.views.BluetoothBaseActivity_MembersInjector;
import de.cydenor.bicult.views.BluetoothConnectionLostActivity;
import de.cydenor.bicult.views.BluetoothConnectionLostActivity_MembersInjector;
import de.cydenor.bicult.views.BluetoothDisabledActivity;
import de.cydenor.bicult.views.BluetoothDisabledActivity_MembersInjector;
import de.cydenor.bicult.views.HomeActivity;
import de.cydenor.bicult.views.HomeActivity_MembersInjector;
import de.cydenor.bicult.views.SceneOverviewActivity;
import de.cydenor.bicult.views.SplashActivity;
import de.cydenor.bicult.views.SplashActivity_MembersInjector;
import de.cydenor.bicult.views.firmware.FirmwareUpdateActivity;
import de.cydenor.bicult.views.firmware.FirmwareUpdateActivity_MembersInjector;
import de.cydenor.bicult.views.settings.AddToGroupFragment;
import de.cydenor.bicult.views.settings.AddToGroupFragment_MembersInjector;
import de.cydenor.bicult.views.settings.SettingsAutomaticActivity;
import de.cydenor.bicult.views.settings.SettingsBaseActivity;
import de.cydenor.bicult.views.settings.SettingsBaseActivity_MembersInjector;
import de.cydenor.bicult.views.settings.SettingsCalibrationActivity;
import de.cydenor.bicult.views.settings.SettingsCalibrationPageFragment;
import de.cydenor.bicult.views.settings.SettingsCalibrationPageFragment_MembersInjector;
import de.cydenor.bicult.views.settings.SettingsEditGroupActivity;
import de.cydenor.bicult.views.settings.SettingsEditLampActivity;
import de.cydenor.bicult.views.settings.SettingsGeneralActivity;
import de.cydenor.bicult.views.settings.SettingsLocationActivity;
import de.cydenor.bicult.views.settings.SettingsManageGroupActivity;
import de.cydenor.bicult.views.settings.SettingsTemperatureCurveActivity;
import de.cydenor.bicult.widgets.AutoModeButton;
import de.cydenor.bicult.widgets.AutoModeButton_MembersInjector;
import de.cydenor.bicult.widgets.GroupOverviewWidget;
import de.cydenor.bicult.widgets.GroupOverviewWidget_MembersInjector;
import de.cydenor.bicult.widgets.LampWidget;
import de.cydenor.bicult.widgets.LampWidget_MembersInjector;
import de.cydenor.bicult.widgets.SpinnerCouplingView;
import de.cydenor.bicult.widgets.SpinnerCouplingView_MembersInjector;
import de.cydenor.bicult.widgets.TemperatureCurveEntryWidget;
import de.cydenor.bicult.widgets.TemperatureCurveEntryWidget_MembersInjector;
import de.cydenor.bicult.widgets.TemperatureCurveWidget;
import de.cydenor.bicult.widgets.TemperatureCurveWidget_MembersInjector;
import de.cydenor.bicult.widgets.TemperatureSlider;
import de.cydenor.bicult.widgets.TemperatureSlider_MembersInjector;

import javax.inject.Provider;

/**
 * One component owns one set of these singletons, so two components built separately give out
 * different services and models.
 */
public final class DaggerBicultComponent implements BicultComponent {
  /**
   * Declared first but assigned last in initialize(), because its factory takes both the pairing
   * service and model providers.
   */
  private Provider<DiscoveryService> providesDiscoveryServiceProvider;

  /**
   * Root of the graph: its factory takes no inputs, and every other provider depends on it through
   * the luminaire model provider.
   */
  private Provider<SceneRealm> providesSceneRealmProvider;

  /**
   * Yields the LuminaireModel built from the scene store; all three Bluetooth service factories
   * take this provider as input.
   */
  private Provider<LuminaireModel> providesBicultModelProvider;

  /**
   * Built by the Bluetooth module from the model provider; the Bicult and discovery service
   * factories both take this provider as input.
   */
  private Provider<PairingService> providesPairingServiceProvider;

  /**
   * Built by the Bluetooth module from the model and pairing service providers, so both must be
   * wired before this field.
   */
  private Provider<BicultService> providesBicultServiceProvider;

  /**
   * Private, so a component can only come from Builder.build(), which has already rejected a
   * missing Bluetooth module before this runs.
   */
  private DaggerBicultComponent(Builder builder) {

    initialize(builder);
  }

  /**
   * Starts with no Bluetooth module set, so bluetoothModule(...) must be called before build() or
   * build() throws.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each create call reads the current field value of the providers it depends
   * on, so assigning a dependent before its dependency would pass null instead of a provider.
   * Nothing is created yet, because DoubleCheck defers each factory until the first get().
   */
  private void initialize(final Builder builder) {

    // Takes no builder input, so the scene store needs nothing from the Bluetooth module.
    this.providesSceneRealmProvider = DoubleCheck.provider(DataModule_ProvidesSceneRealmFactory.create());
    this.providesBicultModelProvider = DoubleCheck.provider(DataModule_ProvidesBicultModelFactory.create(providesSceneRealmProvider));
    // The same builder.bluetoothModule instance is given to all three Bluetooth factories.
    this.providesPairingServiceProvider = DoubleCheck.provider(BluetoothModule_ProvidesPairingServiceFactory.create(builder.bluetoothModule, providesBicultModelProvider));
    // Needs both providers assigned on the two lines above, so it must stay below them.
    this.providesBicultServiceProvider = DoubleCheck.provider(BluetoothModule_ProvidesBicultServiceFactory.create(builder.bluetoothModule, providesBicultModelProvider, providesPairingServiceProvider));
    // Placed last because it reads the pairing service and model providers.
    this.providesDiscoveryServiceProvider = DoubleCheck.provider(BluetoothModule_ProvidesDiscoveryServiceFactory.create(builder.bluetoothModule, providesPairingServiceProvider, providesBicultModelProvider));
  }

  @Override
  public void inject(BicultApplication bicultApplication) {
    // The application gets the component itself along with all five shared instances.
    injectBicultApplication(bicultApplication);
  }

  /**
   * The body is empty, so calling this leaves a PairingService instance unchanged.
   */
  @Override
  public void inject(PairingService pairingService) {
  }

  @Override
  public void inject(HomeActivity homeActivity) {
    // HomeActivity gets the base Bluetooth activity's fields plus its own pairing service.
    injectHomeActivity(homeActivity);
  }

  /**
   * The body is empty, so calling this leaves a SceneOverviewActivity instance unchanged.
   */
  @Override
  public void inject(SceneOverviewActivity sceneOverviewActivity) {
  }

  @Override
  public void inject(LampWidget lampWidget) {
    injectLampWidget(lampWidget);
  }

  @Override
  public void inject(TemperatureSlider temperatureSlider) {
    injectTemperatureSlider(temperatureSlider);
  }

  @Override
  public void inject(SceneAdapter sceneAdapter) {
    injectSceneAdapter(sceneAdapter);
  }

  @Override
  public void inject(BluetoothBaseActivity bluetoothBaseActivity) {
    // Java picks the overload by static type, so a subclass reference typed as
    // BluetoothBaseActivity comes here and gets only the two base fields.
    injectBluetoothBaseActivity(bluetoothBaseActivity);
  }

  @Override
  public void inject(SplashActivity splashActivity) {
    injectSplashActivity(splashActivity);
  }

  @Override
  public void inject(AutoModeButton autoModeButton) {
    injectAutoModeButton(autoModeButton);
  }

  @Override
  public void inject(SettingsAdapter settingsAdapter) {
    injectSettingsAdapter(settingsAdapter);
  }

  @Override
  public void inject(SettingsLocationActivity settingsLocationActivity) {
    injectSettingsLocationActivity(settingsLocationActivity);
  }

  @Override
  public void inject(TemperatureCurveWidget temperatureCurveWidget) {
    injectTemperatureCurveWidget(temperatureCurveWidget);
  }

  @Override
  public void inject(SettingsTemperatureCurveActivity settingsTemperatureCurveActivity) {
    injectSettingsTemperatureCurveActivity(settingsTemperatureCurveActivity);
  }

  @Override
  public void inject(SpinnerCouplingView spinnerCouplingView) {
    injectSpinnerCouplingView(spinnerCouplingView);
  }

  @Override
  public void inject(SettingsGeneralActivity settingsGeneralActivity) {
    injectSettingsGeneralActivity(settingsGeneralActivity);
  }

  @Override
  public void inject(SettingsCalibrationActivity settingsCalibrationActivity) {
    injectSettingsCalibrationActivity(settingsCalibrationActivity);
  }

  /**
   * Java picks the overload by static type, so any settings activity held as SettingsBaseActivity
   * comes here and still gets all four base fields.
   */
  @Override
  public void inject(SettingsBaseActivity settingsBaseActivity) {
    injectSettingsBaseActivity(settingsBaseActivity);
  }

  @Override
  public void inject(SettingsAutomaticActivity settingsAutomaticActivity) {
    injectSettingsAutomaticActivity(settingsAutomaticActivity);
  }

  @Override
  public void inject(SettingsCalibrationPageFragment settingsCalibrationPageFragment) {
    injectSettingsCalibrationPageFragment(settingsCalibrationPageFragment);
  }

  @Override
  public void inject(FirmwareUpdateActivity firmwareUpdateActivity) {
    injectFirmwareUpdateActivity(firmwareUpdateActivity);
  }

  @Override
  public void inject(BluetoothDisabledActivity bluetoothDisabledActivity) {
    injectBluetoothDisabledActivity(bluetoothDisabledActivity);
  }

  @Override
  public void inject(SettingsManageGroupActivity settingsManageGroupActivity) {
    injectSettingsManageGroupActivity(settingsManageGroupActivity);
  }

  @Override
  public void inject(SettingsEditLampActivity settingsEditLampActivity) {
    injectSettingsEditLampActivity(settingsEditLampActivity);
  }

  @Override
  public void inject(SettingsEditGroupActivity settingsEditGroupActivity) {
    injectSettingsEditGroupActivity(settingsEditGroupActivity);
  }

  @Override
  public void inject(GroupOverviewWidget groupOverviewWidget) {
    injectGroupOverviewWidget(groupOverviewWidget);
  }

  @Override
  public void inject(AddToGroupFragment addToGroupFragment) {
    injectAddToGroupFragment(addToGroupFragment);
  }

  @Override
  public void inject(TemperatureCurveEntryWidget temperatureCurveEntryWidget) {
    injectTemperatureCurveEntryWidget(temperatureCurveEntryWidget);
  }

  @Override
  public void inject(TemperatureCurveEntryAdapter temperatureCurveEntryAdapter) {
    injectTemperatureCurveEntryAdapter(temperatureCurveEntryAdapter);
  }

  @Override
  public void inject(BluetoothConnectionLostActivity bluetoothConnectionLostActivity) {
    injectBluetoothConnectionLostActivity(bluetoothConnectionLostActivity);
  }

  /**
   * Calls get() on all five providers, so once the application has been injected every singleton
   * exists, and later injections reuse those same instances.
   */
  private BicultApplication injectBicultApplication(BicultApplication instance) {
    // The value injected is this component itself, not an instance from one of the providers.
    BicultApplication_MembersInjector.injectBicultComponent(instance, this);
    // Order of these calls only decides which singleton is created first; each later get() returns
    // the cached instance.
    BicultApplication_MembersInjector.injectSceneRealm(instance, providesSceneRealmProvider.get());
    BicultApplication_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    BicultApplication_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    BicultApplication_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    BicultApplication_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    return instance;
  }

  /**
   * Repeats the two calls of injectBluetoothBaseActivity instead of calling it, so a new base
   * activity field must be added here, in injectBluetoothBaseActivity, and anywhere else that
   * injector is used.
   */
  private HomeActivity injectHomeActivity(HomeActivity instance) {
    BluetoothBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    BluetoothBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    // The pairing service goes through HomeActivity's own injector, since BluetoothBaseActivity's
    // injector has no pairing service setter.
    HomeActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    return instance;
  }

  /**
   * Widgets receive only the shared model, so a LampWidget sees the same LuminaireModel instance
   * as the activities injected by this component.
   */
  private LampWidget injectLampWidget(LampWidget instance) {
    LampWidget_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Only the model is set; the slider gets no service from this component.
   */
  private TemperatureSlider injectTemperatureSlider(TemperatureSlider instance) {
    TemperatureSlider_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * The model this adapter receives was itself built from this same scene store instance, because
   * both providers are memoized.
   */
  private SceneAdapter injectSceneAdapter(SceneAdapter instance) {
    SceneAdapter_MembersInjector.injectSceneRealm(instance, providesSceneRealmProvider.get());
    SceneAdapter_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    SceneAdapter_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    return instance;
  }

  /**
   * Used only when the static type is BluetoothBaseActivity; subclasses with their own overloads
   * come through their own methods.
   */
  private BluetoothBaseActivity injectBluetoothBaseActivity(BluetoothBaseActivity instance) {
    BluetoothBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    BluetoothBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * SplashActivity has its own injector rather than BluetoothBaseActivity's, yet it receives the
   * same discovery service and model.
   */
  private SplashActivity injectSplashActivity(SplashActivity instance) {
    SplashActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SplashActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Only the model is set; the button gets no service from this component.
   */
  private AutoModeButton injectAutoModeButton(AutoModeButton instance) {
    AutoModeButton_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * The settings adapter gets the model, pairing and Bicult services, but not the discovery
   * service.
   */
  private SettingsAdapter injectSettingsAdapter(SettingsAdapter instance) {
    SettingsAdapter_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    SettingsAdapter_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsAdapter_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    return instance;
  }

  /**
   * All settings activities are filled through SettingsBaseActivity's injector with the same four
   * instances, in the order discovery, pairing, Bicult, model; none gets a field of its own here.
   */
  private SettingsLocationActivity injectSettingsLocationActivity(SettingsLocationActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * The curve widget receives only the shared model.
   */
  private TemperatureCurveWidget injectTemperatureCurveWidget(TemperatureCurveWidget instance) {
    TemperatureCurveWidget_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Same four base calls as injectSettingsLocationActivity; a new base field must be added to each
   * of these copies.
   */
  private SettingsTemperatureCurveActivity injectSettingsTemperatureCurveActivity(SettingsTemperatureCurveActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Gets the model and the pairing service but neither the Bicult nor the discovery service.
   */
  private SpinnerCouplingView injectSpinnerCouplingView(SpinnerCouplingView instance) {
    SpinnerCouplingView_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    SpinnerCouplingView_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    return instance;
  }

  /**
   * Same four base calls as the other settings activities.
   */
  private SettingsGeneralActivity injectSettingsGeneralActivity(SettingsGeneralActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Same four base calls; calibration pages get the model separately through
   * injectSettingsCalibrationPageFragment.
   */
  private SettingsCalibrationActivity injectSettingsCalibrationActivity(SettingsCalibrationActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Used when the caller passes the base type itself; the subclass methods above and below repeat
   * these four calls rather than delegating here.
   */
  private SettingsBaseActivity injectSettingsBaseActivity(SettingsBaseActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Same four base calls as the other settings activities.
   */
  private SettingsAutomaticActivity injectSettingsAutomaticActivity(SettingsAutomaticActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * The calibration page fragment receives only the model, shared with its hosting activity if
   * both are injected by this component.
   */
  private SettingsCalibrationPageFragment injectSettingsCalibrationPageFragment(SettingsCalibrationPageFragment instance) {
    SettingsCalibrationPageFragment_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * The firmware screen gets the pairing service and model, but neither the discovery nor the
   * Bicult service.
   */
  private FirmwareUpdateActivity injectFirmwareUpdateActivity(FirmwareUpdateActivity instance) {
    FirmwareUpdateActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    FirmwareUpdateActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Only the discovery service is set; unlike the other Bluetooth screens, this one gets no model.
   */
  private BluetoothDisabledActivity injectBluetoothDisabledActivity(BluetoothDisabledActivity instance) {
    BluetoothDisabledActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    return instance;
  }

  /**
   * Same four base calls as the other settings activities.
   */
  private SettingsManageGroupActivity injectSettingsManageGroupActivity(SettingsManageGroupActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Same four base calls as the other settings activities.
   */
  private SettingsEditLampActivity injectSettingsEditLampActivity(SettingsEditLampActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Same four base calls as the other settings activities.
   */
  private SettingsEditGroupActivity injectSettingsEditGroupActivity(SettingsEditGroupActivity instance) {
    SettingsBaseActivity_MembersInjector.injectDiscoveryService(instance, providesDiscoveryServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectPairingService(instance, providesPairingServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    SettingsBaseActivity_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * The group overview widget receives only the shared model.
   */
  private GroupOverviewWidget injectGroupOverviewWidget(GroupOverviewWidget instance) {
    GroupOverviewWidget_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * The fragment receives only the model, so it reaches no service through this component.
   */
  private AddToGroupFragment injectAddToGroupFragment(AddToGroupFragment instance) {
    AddToGroupFragment_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Each curve entry widget gets the same model instance, so entries rendered together read one
   * shared state.
   */
  private TemperatureCurveEntryWidget injectTemperatureCurveEntryWidget(TemperatureCurveEntryWidget instance) {
    TemperatureCurveEntryWidget_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * The adapter and its entry widgets share the one memoized model.
   */
  private TemperatureCurveEntryAdapter injectTemperatureCurveEntryAdapter(TemperatureCurveEntryAdapter instance) {
    TemperatureCurveEntryAdapter_MembersInjector.injectLuminaireModel(instance, providesBicultModelProvider.get());
    return instance;
  }

  /**
   * Only the Bicult service is set; this screen gets no model or discovery service.
   */
  private BluetoothConnectionLostActivity injectBluetoothConnectionLostActivity(BluetoothConnectionLostActivity instance) {
    BluetoothConnectionLostActivity_MembersInjector.injectBicultService(instance, providesBicultServiceProvider.get());
    return instance;
  }

  /**
   * Collects modules before build(); only the Bluetooth module is stored, since the scene store
   * and model factories take nothing from here.
   */
  public static final class Builder {
    /**
     * Null until bluetoothModule(...) is called, and build() refuses to continue while it is null.
     */
    private BluetoothModule bluetoothModule;

    private Builder() {
    }

    /**
     * Each call makes a new component with fresh DoubleCheck providers, so calling build() twice
     * gives two independent sets of singletons.
     */
    public BicultComponent build() {
      if (bluetoothModule == null) {
        // The message is the module's canonical class name followed by " must be set".
        throw new IllegalStateException(BluetoothModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerBicultComponent(this);
    }

    /**
     * The argument is checked for null and then discarded, so a DataModule passed here has no
     * effect on the graph; a null still throws.
     */
    @Deprecated
    public Builder dataModule(DataModule dataModule) {
      Preconditions.checkNotNull(dataModule);
      return this;
    }

    /**
     * A null throws NullPointerException through checkNotNull; calling this again replaces the
     * earlier module, and build() uses the last one set.
     */
    public Builder bluetoothModule(BluetoothModule bluetoothModule) {
      this.bluetoothModule = Preconditions.checkNotNull(bluetoothModule);
      return this;
    }
  }
}
