/*
 * Marker interface with no members; types opt in by implementing it.
 */
package de.cydenor.bicult.views.settings

interface FactoryResettable
