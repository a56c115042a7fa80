/*
 * Navigation entry that also holds an action lambda and a subtitle list, joined into one
 * line-separated string on each read. isInSmartConnectMode defaults to true here. copyValues
 * overwrites fields from another element of the same class and ignores any other.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition

class BigNavigationWithButtonElement(
    title: String,
    navigateTo: SettingsActivityEnum,
    isInSmartConnectMode: Boolean = true,
    subtitles: List<String>,
    action: () -> Unit,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
) : AbstractNavigationElement(
    title,
    navigateTo,
    isInSmartConnectMode,
    visibleInLuminaireEdition
) {

    var subtitles: List<String>  = subtitles
    var action: () -> Unit  = action

    val subtitle: String
        get() = buildSubtitle(subtitles)


    /**
     * Example: ["x","y","z"] yields x, y and z separated by the system line separator, with none
     * at the end, and an empty list gives an empty string.
     */
    private fun buildSubtitle(strings: List<String>): String =
        strings.foldIndexed("") { index, accuString, item ->
                accuString + item + (if (index == strings.lastIndex) "" else System.getProperty("line.separator"))
        }

    override fun copyValues(element: AbstractNavigationElement) {
        if (element !is BigNavigationWithButtonElement) return
        title = element.title
        navigateTo = element.navigateTo
        subtitles = element.subtitles
        action = element.action
        visibleInLuminaireEdition = element.visibleInLuminaireEdition
    }
}
