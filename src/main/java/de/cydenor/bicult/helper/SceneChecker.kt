/*
 * Declares a check of whether a Scene's settings are acceptable.
 */
package de.cydenor.bicult.helper

import de.cydenor.bicult.models.Scene

interface SceneChecker {
    fun checkSettings(scene: Scene): Boolean
}
