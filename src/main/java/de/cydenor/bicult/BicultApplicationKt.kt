package de.cydenor.bicult

import de.cydenor.bicult.helper.Prefs

/**
 * Reading this before onCreate sets preferences throws; the first value is cached.
 */
val applicationPreferences: Prefs by lazy {
    BicultApplication.preferences!!
}
