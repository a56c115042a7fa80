/*
 * Declares one no-argument method, disposeViewCompletable, which each implementer defines itself.
 */
package de.cydenor.bicult.interfaces

interface ViewDisposable {
  fun disposeViewCompletable()
}
