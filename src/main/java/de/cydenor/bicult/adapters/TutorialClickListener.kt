package de.cydenor.bicult.adapters

import android.view.View

import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.views.tutorial.TutorialActivity

import org.jetbrains.anko.intentFor

/**
 * OnClickListener which opens the tutorial activity.
 * This can be used to listen to the tutorial element of the SettingsAdapter.
 */
class TutorialClickListener(private val itemView: View): View.OnClickListener {

    override fun onClick(v: View?) = with(itemView) {
        // The boolean extra marks that the tutorial was opened from settings. The key must match
        // the one read by the receiving activity.
        val intent = context.intentFor<TutorialActivity>(Prefs.INTENT_EXTRA_TUTORIAL_FROM_SETTINGS to true)
        context.startActivity(intent)
    }
}
