/*
 * Two modes, Edition and Group, chosen by DebugSwitchModeElement.
 */
package de.cydenor.bicult.models.settings

enum class DebugSwitchMode{Edition, Group}
