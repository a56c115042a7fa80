/*
 * A navigation row to a settings screen. copyValues takes over the title and target only from
 * another LocationNavigationElement.
 */
package de.cydenor.bicult.models.settings

class LocationNavigationElement(title: String, navigateTo: SettingsActivityEnum) :
    AbstractNavigationElement(title, navigateTo) {

    override fun copyValues(element: AbstractNavigationElement) {
        if (element is LocationNavigationElement) {
            title = element.title
            this.navigateTo = element.navigateTo
        }
    }
}
