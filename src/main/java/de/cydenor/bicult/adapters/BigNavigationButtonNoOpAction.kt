package de.cydenor.bicult.adapters

/**
 * No action is performed.
 */
internal object BigNavigationButtonNoOpAction : () -> Unit {
    /**
     * With this action, the click listener only shows the saved message.
     */
    override fun invoke() {}
}
