/*
 * Holds a settings section header whose title is always stored upper-cased using the default
 * locale.
 */
package de.cydenor.bicult.models.settings

import de.cydenor.bicult.models.LuminaireEdition
import java.util.Locale

class HeaderElement(title: String, visibleInLuminaireEdition: LuminaireEdition = LuminaireEdition.BOTH) :
    SettingsElement(visibleInLuminaireEdition) {
    var title: String = ""
        set(value) {
            field = value.uppercase(Locale.getDefault())
        }

    /**
     * Passes the constructor argument through the setter so it is upper-cased too; for example,
     * "General" is stored as "GENERAL".
     */
    init {
        this.title = title
    }
}
