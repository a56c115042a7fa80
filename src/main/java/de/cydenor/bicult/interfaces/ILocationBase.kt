/*
 * Holds one callback, onResultCancelAction, which implementers invoke or handle themselves.
 */
package de.cydenor.bicult.interfaces

interface ILocationBase {
  fun onResultCancelAction()
}
