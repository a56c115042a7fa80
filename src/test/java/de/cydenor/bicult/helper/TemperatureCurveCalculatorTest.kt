package de.cydenor.bicult.helper

import android.app.Application

import de.cydenor.bicult.widgets.TemperatureCurvePoint

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TemperatureCurveCalculatorTest {

    @Test
    fun defaultHandlesGiveTheDefaultCurve() {
        val context = RuntimeEnvironment.getApplication()
        val width = 720
        // the model's default handles, (quarter-hour index, kelvin): sunrise 06:30, noon 12:00, sunset 19:00
        val handles = listOf(26 to 3000, 48 to 5000, 76 to 3000).map { (index, kelvin) ->
            TemperatureCurvePoint(context).apply { x = index * width / 96f; kelvinValue = kelvin }
        }
        val calculator = TemperatureCurveCalculator()
        val curve = calculator.calculate(handles, width).map { Pair(it.first, it.second.toFloat()) }

        // Prefs' table rounds half kelvins (08:15 -> 3812.5) down and a few whole ones 1 K lower
        // (18:30 -> 3149): equal up to the last kelvin.
        assertArrayEquals(Prefs(context).defaultHclCurve.map { it.toFloat() }.toFloatArray(),
                calculator.getSaveValues(curve, width), 1f)
    }
}
