/*
 * Shows one editable row per entry of a kelvin curve in a RecyclerView and hands the whole array
 * back through onSeekBarEndAction whenever it changes. Construction injects LuminaireModel and
 * seeds hclValues either from the model (advanced mode) or from calculator defaults. Each bound
 * widget reports a released seek bar to onEntrySeekBarEndAction, which edits the shared array in
 * place and reports it. Expanding a row collapses the other visible rows, using the RecyclerView
 * reference held between attach and detach.
 */
package de.cydenor.bicult.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.bicultComponent
import de.cydenor.bicult.extensions.extractAdvancedModeValuesAsIntArray
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.toIntArray
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.helper.TemperatureCurveCalculator
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.widgets.TemperatureCurveEntryWidget

import javax.inject.Inject

class TemperatureCurveEntryAdapter(
    context: Context,
    private val onSeekBarEndAction: (IntArray) -> (Unit)

) : RecyclerView.Adapter<TemperatureCurveEntryAdapter.CurveEntryViewHolder>() {

    private var recyclerView: RecyclerView? = null

    @Inject
    lateinit var luminaireModel: LuminaireModel

    /**
     * Starts as 24 zeros; the setter compares contents, so assigning an equal array neither
     * replaces the field nor calls the callback, while a differing array is stored by reference
     * and reported.
     */
    var hclValues: IntArray = IntArray(24)
        set(values) {
            if (!field.contentEquals(values)) {
                field = values
                onSeekBarEndAction.invoke(values)
            }
        }

    init {
        // Injection must come first because luminaireModel is read on the next line; the
        // assignment below goes through the setter, so the callback already fires during
        // construction unless the seeded values are all zero.
        context.bicultComponent.inject(this)
        hclValues = when (luminaireModel.isHclAdvancedModeActive) {
            true -> {
                // Keeps the model's values at indexes 0, 4, 8 and so on, one per row.
                luminaireModel.hclValues.extractAdvancedModeValuesAsIntArray()
            }
            false -> {
                TemperatureCurveCalculator().defaultAdvancedModeKelvinValues.toIntArray()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurveEntryViewHolder {
        return CurveEntryViewHolder(
            parent.inflate(
                R.layout.listitem_temperature_curve_entry,
                attachToRoot = false
            )
        )
    }

    override fun getItemCount() = hclValues.size


    override fun onBindViewHolder(holder: CurveEntryViewHolder, position: Int) {
        val widget = holder.itemView.findViewById<TemperatureCurveEntryWidget>(R.id.listItem_temperatureCurveEntry)
        widget.setTime(position)
        widget.setKelvin(hclValues[position])
        // The medical range table is indexed by the same position, so it needs at least as many
        // entries as hclValues.
        widget.medicalRange = Prefs.SMARTCONNECT_TEMPERATURECURVE_MEDICAL_RANGES[position]
        // Rebinding overwrites both lambdas, so a recycled widget never reports through an earlier
        // binding.
        widget.onSeekBarEndAction = { time, kelvin -> onEntrySeekBarEndAction(time, kelvin) }
        widget.onExpandAction = { position -> collapseEverythingBut(position) }
    }

    fun reset() {
        // Because this goes through the setter, the callback fires only if the current values
        // differ from the defaults, yet every row is rebound either way.
        hclValues = TemperatureCurveCalculator().defaultAdvancedModeKelvinValues.toIntArray()
        notifyDataSetChanged()
    }

    private fun onEntrySeekBarEndAction(hourIndex: Int, kelvinValue: Int) {
        // The in-place write skips the setter's comparison, so the callback always fires here and
        // receives the same array instance the adapter keeps editing.
        hclValues[hourIndex] = kelvinValue
        onSeekBarEndAction.invoke(hclValues)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    private fun collapseEverythingBut(positionToIgnore: Int) {
        // Does nothing while detached; only views currently attached as children are visited.
        recyclerView?.let { recyclerView ->
            for (index in 0 until recyclerView.childCount) {
                val view = recyclerView.getChildAt(index)
                if (recyclerView.getChildAdapterPosition(view) != positionToIgnore) {
                    view.findViewById<TemperatureCurveEntryWidget>(R.id.listItem_temperatureCurveEntry).collapse()
                }
            }
        }
    }

    class CurveEntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
