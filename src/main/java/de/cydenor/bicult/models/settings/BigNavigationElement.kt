/*
 * Large navigation entry with a hint, an icon and two subtitle lists, each joined into one
 * multi-line string whenever it is read. The alternate subtitle falls back to the normal one when
 * its list is empty. copyValues refreshes this instance from another BigNavigationElement.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.R
import de.cydenor.bicult.models.LuminaireEdition

class BigNavigationElement(
    title: String,
    navigateTo: SettingsActivityEnum,
    hint: String = "",
    isInSmartConnectMode: Boolean = false,
    hintVisibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.SMARTCONNECT,
    subtitles: List<String>,
    alternateSubtitles: List<String> = listOf(),
    iconResId: Int = R.drawable.open,
    visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH,
) : AbstractHintNavigationElement(
        title,
        navigateTo,
        hint,
        isInSmartConnectMode,
        hintVisibleInLuminaireEdition,
        visibleInLuminaireEdition
    )
{

    var subtitles: List<String> = subtitles
    var alternateSubtitles: List<String> = alternateSubtitles
    var iconResId: Int = iconResId

    val subtitle: String
        get() = buildSubtitle(subtitles)

    val alternateSubtitle: String
        get() = buildSubtitle(alternateSubtitles, true)


    /**
     * Joins the strings with the system line separator and adds none after the last item. For
     * example, ["A","B"] gives "A", a separator, then "B", and an empty normal list gives an empty
     * string.
     */
    private fun buildSubtitle(strings: List<String>, forAlternateSubtitle:Boolean = false): String =
        if (forAlternateSubtitle && strings.isEmpty()) {
            subtitle
        } else {
            strings.foldIndexed("") { index, accuString, item ->
                accuString + item + (if (index == strings.lastIndex) "" else System.getProperty("line.separator"))
            }
        }

    override fun copyValues(element: AbstractNavigationElement) {
        // Elements of any other class are ignored, so the caller can pass any navigation element.
        if (element !is BigNavigationElement) return
        title = element.title
        navigateTo = element.navigateTo
        hint = element.hint
        hintVisibleInLuminaireEdition = element.hintVisibleInLuminaireEdition
        subtitles = element.subtitles
        alternateSubtitles = element.alternateSubtitles
        iconResId = element.iconResId
        visibleInLuminaireEdition = element.visibleInLuminaireEdition
    }
}
