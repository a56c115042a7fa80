package de.cydenor.bicult

import de.cydenor.bicult.helper.Prefs

/**
 * Reading this before onCreate sets preferences throws.
 */
val applicationPreferences: Prefs get() = BicultApplication.preferences!!
