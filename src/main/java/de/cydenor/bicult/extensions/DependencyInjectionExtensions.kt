/*
 * Reaches the app-wide BicultComponent from any Context or View by casting the application context
 * to BicultApplication, which throws ClassCastException under any other Application class. The
 * JvmName functions give Java callers static names.
 */
package de.cydenor.bicult.extensions

import android.content.Context
import android.view.View

import de.cydenor.bicult.BicultApplication
import de.cydenor.bicult.infrastructure.BicultComponent

val Context.bicultApplication: BicultApplication get() = applicationContext as BicultApplication
val Context.bicultComponent: BicultComponent get() = bicultApplication.bicultComponent
val View.bicultComponent: BicultComponent get() = context.bicultComponent
@JvmName("bicultComponentOf") fun Context.getBicultComponent() = bicultComponent
@JvmName("bicultComponentOf") fun View.getBicultComponent() = bicultComponent
@JvmName("bicultComponentOfContext") fun getBicultComponent(context: Context) = context.bicultComponent
@JvmName("bicultApplicationOf") fun Context.getBicultApplication() = bicultApplication
