/*
 * Holds on/off capability flags for a luminaire's hardware. Each starts false, and changing one
 * notifies no one, unlike the model's observable properties.
 */
package de.cydenor.bicult.models

class LuminaireHardwareProperties {
    var isMonochrome = false
    var isIndirectLightSensorEnabled = false
    var isDirectLightSensorEnabled = false
    var isIndirectLightSensorAdjustmentEnabled = false
    var isDirectLightSensorAdjustmentEnabled = false
    var isIndirectMotionSensorEnabled = false
    var isDirectMotionSensorEnabled = false
    var isRealtimeClockEnabled = false
    var isManualLightTemperatureControlEnabled = false
}
