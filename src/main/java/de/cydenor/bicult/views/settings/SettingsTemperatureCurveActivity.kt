/*
 * Shows an editor for a luminaire's light-curve widget and sends the edited curve through
 * pairingService. It picks one of two layouts from the luminaire subtype, and every view getter
 * below chooses its view ID by that same flag. In the smart-connect layout, a switch toggles an
 * advanced mode that shows a list of seek-bar entries and a confirmation dialog.
 * initAdvancedCurveSavedView compares the advanced flag stored in luminaireModel with the switch
 * and sets the save button and hint overlay from that. Saving reads values and handles from the
 * widget and sends them in a way that depends on the API version.
 */
package de.cydenor.bicult.views.settings

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.adapters.TemperatureCurveEntryAdapter
import de.cydenor.bicult.extensions.gone
import de.cydenor.bicult.extensions.isVisible
import de.cydenor.bicult.extensions.rootView
import de.cydenor.bicult.extensions.toCoordinateList
import de.cydenor.bicult.extensions.toIntArrayList
import de.cydenor.bicult.extensions.visible
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.LuminaireSubtype
import de.cydenor.bicult.models.settings.ClickableTextViewElement
import de.cydenor.bicult.models.settings.LocationNavigationElement
import de.cydenor.bicult.models.settings.SettingsActivityEnum
import de.cydenor.bicult.models.settings.SettingsClickAction
import de.cydenor.bicult.widgets.TemperatureCurvePointTooltip
import de.cydenor.bicult.widgets.TemperatureCurveWidget
import de.cydenor.bicult.widgets.ToolbarTooltip

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class SettingsTemperatureCurveActivity: SettingsBaseActivity() {

    override val titleResId: Int = R.string.hcl_curve_title
    override val useUpperCaseTitle: Boolean = true

    private var tooltipAnchor: View? = null
    private var tooltipMenuItem: MenuItem? = null

    /**
     * Set once by initMode; every view getter depends on it, so it must be set before
     * setContentView and before any getter is read.
     */
    private var isSmartConnectMode: Boolean = false

    /**
     * Outside smart-connect mode this is always false. In smart-connect mode it reads the switch
     * on each access, so it reflects the unsaved UI state rather than
     * luminaireModel.isHclAdvancedModeActive.
     */
    private val isAdvancedModeActive: Boolean
        get() = when(isSmartConnectMode){
            true -> findViewById<SwitchCompat>(R.id.settings_advancedModeActiveSwitch).isChecked
            false -> false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, because the layout choice and all view lookups depend on
        // the mode.
        initMode()

        when(isSmartConnectMode) {
            true -> {
                setContentView(R.layout.activity_settings_temperature_curve_smartconnect)

                setupTemperatureCurveEntries()
                setupScrollView()

                temperatureCurveWidget.setOnTemperaturePointDragStartAction(this::onTemperaturePointTouchAction)

                // Set before setupButtons attaches the switch listener, so this initial value does
                // not open the advanced-mode dialog.
                findViewById<SwitchCompat>(R.id.settings_advancedModeActiveSwitch).isChecked = luminaireModel.isHclAdvancedModeActive
                initAdvancedCurveSavedView()
            }

            false -> {
                setContentView(R.layout.activity_settings_temperature_curve_single)

                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER

                updateView()
            }
        }

        // Runs after setContentView, because it looks up the layout-specific toolbarTooltip and
        // inserts a view next to it.
        setupToolTip()
        temperatureCurveWidget.isSmartConnectModeActive = isSmartConnectMode
        setupButtons()
    }

    /**
     * Stored false gives an enabled save button and a hidden overlay. Stored true with the switch
     * on gives the same. Stored true with the switch off disables saving and shows the overlay.
     */
    internal fun initAdvancedCurveSavedView() {
        val storedIsAdvancedMode = luminaireModel.isHclAdvancedModeActive
        updateView()
        when {
            !storedIsAdvancedMode -> setSaveButtonActive(true)
            storedIsAdvancedMode && isAdvancedModeActive -> setSaveButtonActive(true)
            else -> setSaveButtonActive(false)
        }
        when {
            storedIsAdvancedMode && !isAdvancedModeActive -> advancedCurveOverlay.visible()
            else -> advancedCurveOverlay.gone()
        }
    }

    /**
     * Exhaustive when with no else branch: WithGroup selects the smart-connect layout and
     * WithoutGroup selects the single layout.
     */
    private fun initMode() { isSmartConnectMode  = when(luminaireModel.luminaireSubtype){
        LuminaireSubtype.WithoutGroup -> false
        LuminaireSubtype.WithGroup -> true
    }}

    private fun setupTemperatureCurveEntries() {
        val layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(this, layoutManager.orientation)
        ContextCompat.getDrawable(this, R.drawable.recyclerview_divider_grey)?.let { itemDecoration.setDrawable(it) }

        val recyclerview = findViewById<RecyclerView>(R.id.settings_temperatureCurveEntriesRecyclerView)
        recyclerview.layoutManager = layoutManager
        // The adapter reports finished seek-bar changes through onSeekBarEndAction, which pushes
        // the values into the curve widget.
        recyclerview.adapter = TemperatureCurveEntryAdapter(this, this::onSeekBarEndAction)
        recyclerview.addItemDecoration(itemDecoration)

        // Nested scrolling is off for the entry list, so the list scrolls as part of the outer
        // NestedScrollView.
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.settings_temperatureCurveEntriesRecyclerView), false)
    }

    private fun setupScrollView() {
        // Keeps the point tooltip aligned with the curve while the content scrolls
        findViewById<NestedScrollView>(R.id.settings_nestedScrollView).setOnScrollChangeListener {
            _: NestedScrollView, _: Int, scrollY: Int, _: Int, oldScrollY: Int ->
                temperatureCurveWidget.tooltip?.let {
                    // Both branches shift the tooltip against the scroll: oldScrollY 100 and
                    // scrollY 140 give y -= 40, and equal values add 0.
                    when {
                        oldScrollY < scrollY -> it.y -= (scrollY - oldScrollY)
                        oldScrollY >= scrollY -> it.y += (oldScrollY - scrollY)
                    }
                }
        }
    }

    /**
     * Called from onCreate and again from onCreateOptionsMenu. tooltipMenuItem is null on the
     * first call, so the help-button visibility takes effect only on the second call. The help
     * button shows only when neither the stored flag nor the switch is in advanced mode.
     */
    private fun updateView() {
        showTemperatureCurveEntries(isAdvancedModeActive)
        showToolbarTooltipButton(!luminaireModel.isHclAdvancedModeActive && !isAdvancedModeActive)
        temperatureCurveWidget.setAdvancedModeActive(isAdvancedModeActive)
    }

    private fun showTemperatureCurveEntries(shouldShowEntries: Boolean) {
        when {
            shouldShowEntries -> findViewById<RecyclerView>(R.id.settings_temperatureCurveEntriesRecyclerView)?.visible()
            !shouldShowEntries -> findViewById<RecyclerView>(R.id.settings_temperatureCurveEntriesRecyclerView)?.gone()
        }
    }

    private fun showToolbarTooltipButton(shouldShowButton: Boolean){
        tooltipMenuItem?.setVisible(shouldShowButton)
    }

    private fun setSaveButtonActive(isActive: Boolean) {
        saveButton.isEnabled = isActive
        // Half alpha makes the disabled state visible, since enabling alone does not change the
        // button's look here.
        saveButton.alpha = if (isActive) 1.0f else 0.5f
    }

    private fun setupButtons() {
        // The two layouts use different IDs for the same role, so the button is chosen by mode.
        val resetButton = when (isSmartConnectMode) {
            true -> findViewById<Button>(R.id.settings_resetCurveButton_sc)
            false -> findViewById<Button>(R.id.settings_resetCurveButton)
        }

        saveButton.setOnClickListener {
            saveCurve()
            val string = getString(R.string.hcl_curve_saved)
            Toast.makeText(this, string, Toast.LENGTH_SHORT).show()
        }

        resetButton.setOnClickListener {
            resetCurve()
        }

        // The switch exists only in the smart-connect layout.
        if (isSmartConnectMode) {
            // Enabling the advanced mode asks for confirmation first
            findViewById<SwitchCompat>(R.id.settings_advancedModeActiveSwitch).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Only the positive button calls this block. Cancel or negative sets the
                    // switch back to unchecked, which fires this listener again with false and
                    // resyncs the view.
                    getHintDialog{
                        initAdvancedCurveSavedView()
                    }.show()
                } else {
                    initAdvancedCurveSavedView()
                }
            }
        }
    }

    private fun onSeekBarEndAction(advancedModeValues: IntArray){
        // The widget's current pixel width is passed, so the conversion scales to the drawn curve;
        // before layout the width is 0.
        temperatureCurveWidget.setAdvancedModeValues(advancedModeValues.toCoordinateList(temperatureCurveWidget.width))
    }

    /**
     * isReset is forwarded to pairingService unchanged; resetCurve is the only caller here that
     * passes true.
     */
    internal fun saveCurve(isReset: Boolean = false){

        if (luminaireModel.apiVersion == APIVersion.LLWP) {

            // Only the LLWP branch copies the widget's advanced flag into the model; the LUMOBI
            // branch leaves it unchanged.
            luminaireModel.isHclAdvancedModeActive = temperatureCurveWidget.isAdvancedModeActive

            if (isSmartConnectMode) {
                val values = temperatureCurveWidget.getTemperatureCurveTransmissionValues(
                        (luminaireModel.luminaireEdition == LuminaireEdition.SMARTCONNECT) &&
                                (luminaireModel.luminaireSubtype == LuminaireSubtype.WithoutGroup),
                        isSmartConnectMode = isSmartConnectMode
                )

                val handles = temperatureCurveWidget.getHandles()

                pairingService.setHclCurveValues(values, handles, temperatureCurveWidget.isAdvancedModeActive, isReset)

                // Caching the sent values and handles in the model keeps the model in step with
                // what was transmitted.
                luminaireModel.hclValuesBackingField = values
                // If the widget returns no handles, the previously stored simple-mode handles are
                // kept.
                handles?.let { handleList -> luminaireModel.hclSimpleModeHandles = handleList.toIntArrayList() }
                // Runs after the model flag changed, so the save button and overlay follow the
                // newly stored state.
                initAdvancedCurveSavedView()
            } else {
                val handles = temperatureCurveWidget.getHandles()
                val values = temperatureCurveWidget.getTemperatureCurveTransmissionValues()

                pairingService.setHclCurveValues(values, handles, temperatureCurveWidget.isAdvancedModeActive, isReset)
            }
        } else if (luminaireModel.apiVersion == APIVersion.LUMOBI) {

            val handles = temperatureCurveWidget.getHandles()
            val values = temperatureCurveWidget.getTemperatureCurveTransmissionValues()

            pairingService.setHclCurveValues(values, handles, temperatureCurveWidget.isAdvancedModeActive, isReset)

        }
    }

    /**
     * On confirmation: the entry adapter is reset only in smart-connect advanced mode, then the
     * widget is reset, the reset curve is sent with isReset true, and the view is resynced.
     */
    private fun resetCurve() {
        alert(Appcompat, getString(R.string.hcl_curve_reset_confirm_message), getString(R.string.reset_header)) {
            positiveButton(android.R.string.yes) {
                if(isSmartConnectMode && temperatureCurveWidget.isAdvancedModeActive) {
                    // This cast assumes the smart-connect layout, which is guaranteed by the
                    // isSmartConnectMode check above.
                    val adapter = findViewById<RecyclerView>(R.id.settings_temperatureCurveEntriesRecyclerView).adapter as TemperatureCurveEntryAdapter
                    adapter.reset()
                }
                temperatureCurveWidget.reset()
                saveCurve(isReset = true)
                initAdvancedCurveSavedView()
            }
            negativeButton(android.R.string.no) {
                it.dismiss()
            }
        }.show()
    }

    private fun setupToolTip() {
        val tooltip = TemperatureCurvePointTooltip(this)
        // Inserted at the help tooltip's index, so it is drawn before it and the help tooltip
        // stays on top.
        rootView.addView(tooltip, rootView.indexOfChild(toolbarTooltip))
        // The widget positions this tooltip, and setupScrollView moves it while the page scrolls.
        temperatureCurveWidget.tooltip = tooltip

        val contentText = getString(R.string.hcl_curve_tooltip1) + "\n" +
                          getString(R.string.hcl_curve_tooltip2)
        val toolbarTooltipText = toolbarTooltip.findViewById<TextView>(R.id.toolbarTooltip_text)
        toolbarTooltipText.text = contentText
    }

    override fun setSettingsElementData() {
        // onResume finds the location row by type, not by position, so this order can change.
        settingsElements.add(LocationNavigationElement(getString(R.string.hcl_curve_location), SettingsActivityEnum.Location))
        settingsElements.add(ClickableTextViewElement(getString(R.string.settings_hcl_demo_mode), SettingsClickAction.HclDemoMode))
    }

    override fun onResume() {
        super.onResume()
        // Refreshes only the location row, so a value changed on the Location screen shows on
        // return.
        val adapter = recyclerView.adapter
        adapter?.let {
            adapter.notifyItemChanged(settingsElements.indexOfFirst {
                it is LocationNavigationElement
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings_temperature_curve, menu)
        tooltipMenuItem = menu.findItem(R.id.settingsTemperatureCurveMenu_help)
        // Runs again now that tooltipMenuItem exists, so the help button's visibility matches the
        // current mode.
        updateView()
        tintHelpIcon(menu)
        return true
    }

    private fun tintHelpIcon(menu: Menu) {
        val helpMenuItem = menu.findItem(R.id.settingsTemperatureCurveMenu_help)
        var icon = helpMenuItem.icon
        // The wrapped drawable takes a tint through DrawableCompat on all API levels before it is
        // set back on the item.
        icon = DrawableCompat.wrap(icon)
        DrawableCompat.setTint(icon, Color.WHITE)
        helpMenuItem.icon=  icon
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settingsTemperatureCurveMenu_help) {
            // The anchor is looked up lazily and cached; the menu item's view is found only after
            // the toolbar has created it.
            if (tooltipAnchor == null) {
                tooltipAnchor = findViewById(R.id.settingsTemperatureCurveMenu_help)
            }
            toolbarTooltip.show(tooltipAnchor)
        }
        // The superclass still receives every item, including help.
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // While the help tooltip is visible, the back press goes to the tooltip instead of closing
        // the activity.
        if (toolbarTooltip.isVisible()) {
            toolbarTooltip.show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * No caching: each access calls findViewById, so it is valid only after setContentView and
     * always follows the current mode.
     */
    internal val temperatureCurveWidget
        get() = when (isSmartConnectMode){
            true -> findViewById<TemperatureCurveWidget>(R.id.settings_temperatureWidget_sc)
            false -> findViewById<TemperatureCurveWidget>(R.id.settings_temperatureWidget)
        }

    private val saveButton
        get() = when (isSmartConnectMode){
            true -> findViewById<Button>(R.id.settings_saveCurveButton_sc)
            false -> findViewById<Button>(R.id.settings_saveCurveButton)
        }

    private val advancedCurveOverlay
        get() = when (isSmartConnectMode){
            true -> findViewById<TextView>(R.id.settings_temperatureWidget_sc_hint)
            false -> findViewById<TextView>(R.id.settings_temperatureWidget_hint)
        }

    /**
     * Both the negative button and cancelling (back or outside touch) uncheck the switch, so the
     * switch stays on only after OK.
     */
    internal fun getHintDialog(onSuccess: () -> Unit): Dialog =
        alert(Appcompat, R.string.hcl_advanced_mode_warning, R.string.hcl_advanced_mode_warning_title) {
            positiveButton(android.R.string.ok) {
                onSuccess()
            }
            negativeButton(android.R.string.cancel) {
                findViewById<SwitchCompat>(R.id.settings_advancedModeActiveSwitch).isChecked = false
            }
            onCancelled {
                findViewById<SwitchCompat>(R.id.settings_advancedModeActiveSwitch).isChecked = false
            }
        }.build().apply {
            // AlertDialog buttons can be fetched only once the dialog is shown, so the content
            // descriptions are set in the show listener.
            setOnShowListener {
                getButton(DialogInterface.BUTTON_POSITIVE).apply{
                    contentDescription = "alertDialog_button_positive"
                }
                getButton(DialogInterface.BUTTON_NEGATIVE).apply{
                    contentDescription = "alertDialog_button_negative"
                }
            }
        }

    private val toolbarTooltip
        get() = when (isSmartConnectMode){
            true -> findViewById<ToolbarTooltip>(R.id.settings_helpTooltip_sc)
            false -> findViewById<ToolbarTooltip>(R.id.settings_helpTooltip)
        }

    /**
     * While a curve point is held, the scroll view neither intercepts touches nor nested-scrolls,
     * so dragging does not scroll the page. Both are restored on release. Only the smart-connect
     * layout has this scroll view.
     */
    private fun onTemperaturePointTouchAction(isTouchDown: Boolean) {
        if (isSmartConnectMode) {
            findViewById<NestedScrollView>(R.id.settings_nestedScrollView).apply {
                requestDisallowInterceptTouchEvent(isTouchDown)
            }.also {
                ViewCompat.setNestedScrollingEnabled(it, !isTouchDown)
            }
        }
    }
}
