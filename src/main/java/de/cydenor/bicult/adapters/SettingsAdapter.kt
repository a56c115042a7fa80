/*
 * Shows a list of settings elements as RecyclerView rows, each element class with its own row
 * layout and view holder. The list is filtered to the current luminaire edition, and the filter
 * runs again whenever the model's edition subject emits or settingsElements is reassigned.
 * getItemViewType turns an element into a layout id, onCreateViewHolder turns that id into a
 * holder, and onBindViewHolder casts the element at the same position, hands it to the holder and
 * calls bind(). Holders read and write values through the elements' property references, start
 * activities chosen by a navigation enum, and open dialogs for PIN entry, text editing, resets,
 * disbanding a group and a timed light demo. The injected fields must be set before setupModel
 * runs, because setupModel reads luminaireModel.
 */
package de.cydenor.bicult.adapters

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import de.cydenor.bicult.R
import de.cydenor.bicult.applicationPreferences
import de.cydenor.bicult.extensions.bicultComponent
import de.cydenor.bicult.extensions.disableCopyPaste
import de.cydenor.bicult.extensions.gone
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.visible
import de.cydenor.bicult.helper.ByteCountInputFilter
import de.cydenor.bicult.helper.Prefs
import de.cydenor.bicult.models.APIVersion
import de.cydenor.bicult.models.LuminaireEdition
import de.cydenor.bicult.models.LuminaireModel
import de.cydenor.bicult.models.LuminaireSubtype
import de.cydenor.bicult.models.settings.AbstractNavigationElement
import de.cydenor.bicult.models.settings.BigNavigationElement
import de.cydenor.bicult.models.settings.BigNavigationWithButtonElement
import de.cydenor.bicult.models.settings.ButtonElement
import de.cydenor.bicult.models.settings.ClickableTextViewElement
import de.cydenor.bicult.models.settings.ClipboardElement
import de.cydenor.bicult.models.settings.DebugFirmwareUpdateElement
import de.cydenor.bicult.models.settings.DebugSwitchMode
import de.cydenor.bicult.models.settings.DebugSwitchModeElement
import de.cydenor.bicult.models.settings.EditTextElement
import de.cydenor.bicult.models.settings.HeaderElement
import de.cydenor.bicult.models.settings.LocationNavigationElement
import de.cydenor.bicult.models.settings.RadioButtonGroupElement
import de.cydenor.bicult.models.settings.SensitivityElement
import de.cydenor.bicult.models.settings.SettingsActivityEnum
import de.cydenor.bicult.models.settings.SettingsClickAction
import de.cydenor.bicult.models.settings.SettingsElement
import de.cydenor.bicult.models.settings.SmallNavigationElement
import de.cydenor.bicult.models.settings.SwitchElement
import de.cydenor.bicult.models.settings.TextViewElement
import de.cydenor.bicult.models.settings.TimePickerElement
import de.cydenor.bicult.models.settings.TutorialElement
import de.cydenor.bicult.services.BicultService
import de.cydenor.bicult.services.PairingService
import de.cydenor.bicult.views.QRCodeScannerActivity
import de.cydenor.bicult.views.settings.SettingsAutomaticActivity
import de.cydenor.bicult.views.settings.SettingsCalibrationActivity
import de.cydenor.bicult.views.settings.SettingsCreateGroupActivity
import de.cydenor.bicult.views.settings.SettingsEditGroupActivity
import de.cydenor.bicult.views.settings.SettingsEditLampActivity
import de.cydenor.bicult.views.settings.SettingsGeneralActivity
import de.cydenor.bicult.views.settings.SettingsLocationActivity
import de.cydenor.bicult.views.settings.SettingsManageGroupActivity
import de.cydenor.bicult.views.settings.SettingsManageSwitchActivity
import de.cydenor.bicult.views.settings.SettingsMiscActivity
import de.cydenor.bicult.views.settings.SettingsSmartConnectActivity
import de.cydenor.bicult.views.settings.SettingsTemperatureCurveActivity
import de.cydenor.bicult.views.settings.SettingsWebViewActivity
import de.cydenor.bicult.widgets.SensitivitySlider

import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Timed

import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * Adapter over a list of SettingsElement. The context is used for dependency injection and is
 * handed to the navigation holders, which can start activities only when it is an
 * AppCompatActivity. settingsElementsParam is the unfiltered backing list behind settingsElements.
 */
class SettingsAdapter(
    private val context: Context,
    private var settingsElementsParam: List<SettingsElement>
) : RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder>() {

    /**
     * The list the RecyclerView actually sees. Every position, count and view type refers to this
     * list, not to settingsElementsParam. It stays empty until handleBicultEditionChange first
     * runs.
     */
    private var visibleSettingsElements: List<SettingsElement> = listOf()

    /**
     * Kotlin runs this block in declaration order. visibleSettingsElements is therefore already
     * initialised here, and the lateinit fields below have no initialisers that could overwrite
     * what inject stores.
     */
    init {
        // Fills the @Inject fields. It must come before setupModel, which would otherwise throw
        // when it reads the uninitialised lateinit luminaireModel.
        context.bicultComponent.inject(this)
        setupModel()
    }

    /**
     * These three are set only by the inject call in init. The model is shared with the holders
     * that need it, and both services go only to ClickableTextViewElementViewHolder.
     */
    @Inject
    lateinit var luminaireModel: LuminaireModel
    @Inject
    lateinit var bicultService: BicultService
    @Inject
    lateinit var pairingService: PairingService

    /**
     * Each emission of the edition subject triggers a re-filter. The emitted value itself is
     * ignored, because the filter reads luminaireModel.luminaireEdition directly.
     */
    private fun setupModel() {
        luminaireModel.luminaireEditionSubject
            .subscribeBy(
                onNext = {
                    handleBicultEditionChange()
                }
            )
    }

    /**
     * Assign through this property, not the backing field: the setter re-filters and notifies the
     * RecyclerView, and a plain field write would leave the rows stale.
     */
    var settingsElements: List<SettingsElement>
        get() = settingsElementsParam
        set(value) {
            settingsElementsParam = value
            handleBicultEditionChange()
        }

    /**
     * An element is kept when its edition equals the model's edition, or when it is BOTH. For
     * example, a SINGLE-only element disappears once the edition becomes SMARTCONNECT, while a
     * BOTH element stays. notifyDataSetChanged then rebinds every row, because positions may have
     * shifted.
     */
    private fun handleBicultEditionChange() {
        visibleSettingsElements = settingsElements.filter { it.visibleInLuminaireEdition == luminaireModel.luminaireEdition || it.visibleInLuminaireEdition == LuminaireEdition.BOTH }
        notifyDataSetChanged()
    }

    /**
     * Detaches listeners from a row going back to the pool. When the row is reused, bind sets the
     * switch state or slider progress before installing the new listener. A listener left over
     * from the previous element would otherwise write that new value into the old element's
     * property.
     */
    override fun onViewRecycled(holder: SettingsViewHolder) {
        when (holder) {
            is SensitivityElementViewHolder -> {
                holder.itemView.findViewById<SensitivitySlider>(R.id.listItem_settings_sensitivityElement_seekBar).listener = null
            }
            is SwitchElementViewHolder -> {
                // SwitchCompat calls its OnCheckedChangeListener on programmatic isChecked changes
                // as well as on taps, which is why this listener has to be removed.
                holder.itemView.findViewById<SwitchCompat>(R.id.listItem_settings_switchElement_switch).setOnCheckedChangeListener(null)
            }
        }
    }

    /**
     * The viewType is a layout resource id from getItemViewType and is inflated directly. Each
     * branch pairs that layout with the holder whose bind() looks up that layout's view ids.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder = when (viewType) {
        R.layout.listitem_settings_big_navigation_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            // Navigation holders get the adapter's context, not the parent's, because
            // navigateToActivity needs an AppCompatActivity to start the target screen.
            BigNavigationElementViewHolder(context, view, luminaireModel)
        }
        R.layout.listitem_settings_big_navigation_element_with_button -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            BigNavigationElementWithButtonViewHolder(context, view, luminaireModel)
        }
        R.layout.listitem_settings_small_navigation_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            SmallNavigationElementViewHolder(context, view, luminaireModel)
        }
        R.layout.listitem_settings_location_navigation_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            LocationNavigationElementViewHolder(context, view, luminaireModel)
        }
        R.layout.listitem_settings_tutorial -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            TutorialElementViewHolder(view)
        }
        R.layout.listitem_settings_header_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            HeaderElementViewHolder(view)
        }
        R.layout.listitem_settings_switch_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            SwitchElementViewHolder(view)
        }
        R.layout.listitem_settings_sensitivity_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            SensitivityElementViewHolder(view)
        }
        R.layout.listitem_settings_timepicker_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            TimePickerElementViewHolder(view, luminaireModel)
        }
        R.layout.listitem_settings_debug_switch_mode_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            DebugSwitchModeElementViewHolder(view, luminaireModel)
        }
        R.layout.listitem_settings_debug_firmware_update_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            DebugFirmwareUpdateElementViewHolder(view)
        }
        R.layout.listitem_settings_button_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            ButtonElementViewHolder(view)
        }
        R.layout.listitem_settings_clickable_textview_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            // Only this holder gets the pairing and bicult services, which its reset, disband and
            // demo dialogs use.
            ClickableTextViewElementViewHolder(view, luminaireModel, pairingService, bicultService)
        }
        R.layout.listitem_settings_textview_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            TextViewElementViewHolder(view)
        }
        R.layout.listitem_settings_clipboard_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            ClipboardElementViewHolder(view)
        }
        R.layout.listitem_settings_radiobuttongroup_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            RadioButtonGroupElementViewHolder(view)
        }
        R.layout.listitem_settings_edittext_element -> {
            val view = parent.inflate(viewType, attachToRoot = false)
            EditTextElementViewHolder(view, luminaireModel)
        }
        else -> {
            // Any viewType not listed above gets a small navigation holder built without a model.
            // In that holder an edition-bound hint shows only when its edition is BOTH.
            val view = parent.inflate(viewType, attachToRoot = false)
            SmallNavigationElementViewHolder(context, view)
        }
    }

    override fun getItemCount(): Int {
        return visibleSettingsElements.size
    }

    /**
     * The holder was created for this position's view type, so the cast in its branch matches the
     * element class. Navigation holders copy the element's values into an instance they own
     * through setElement. All other holders keep a reference to the list element itself, so their
     * setters write into that object.
     */
    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        when (holder) {
            is BigNavigationElementViewHolder -> holder.setElement(visibleSettingsElements[position] as BigNavigationElement)
            is BigNavigationElementWithButtonViewHolder -> holder.setElement(visibleSettingsElements[position] as BigNavigationWithButtonElement)
            is SmallNavigationElementViewHolder -> holder.setElement(visibleSettingsElements[position] as SmallNavigationElement)
            is LocationNavigationElementViewHolder -> holder.setElement(visibleSettingsElements[position] as LocationNavigationElement)
            is HeaderElementViewHolder -> holder.element = visibleSettingsElements[position] as HeaderElement
            is SwitchElementViewHolder -> holder.element = visibleSettingsElements[position] as SwitchElement
            is SensitivityElementViewHolder -> holder.element = visibleSettingsElements[position] as SensitivityElement
            is TimePickerElementViewHolder -> holder.element = visibleSettingsElements[position] as TimePickerElement
            is DebugSwitchModeElementViewHolder -> holder.element = visibleSettingsElements[position] as DebugSwitchModeElement
            is ButtonElementViewHolder -> holder.element = visibleSettingsElements[position] as ButtonElement
            is TutorialElementViewHolder -> holder.element = visibleSettingsElements[position] as TutorialElement
            is EditTextElementViewHolder -> holder.element = visibleSettingsElements[position] as EditTextElement
            is ClipboardElementViewHolder -> holder.element = visibleSettingsElements[position] as ClipboardElement
            is RadioButtonGroupElementViewHolder -> holder.element = visibleSettingsElements[position] as RadioButtonGroupElement
            is TextViewElementViewHolder -> holder.element = visibleSettingsElements[position] as TextViewElement
            is DebugFirmwareUpdateElementViewHolder -> holder.element = visibleSettingsElements[position] as DebugFirmwareUpdateElement
            is ClickableTextViewElementViewHolder -> holder.element = visibleSettingsElements[position] as ClickableTextViewElement
        }

        // Called after the element is set, because every bind() reads the element to fill its
        // views and listeners.
        holder.bind()
    }

    /**
     * Layout ids double as view types. A new element class needs a branch here, in
     * onCreateViewHolder and in onBindViewHolder. The first matching is-check wins, so a subclass
     * listed after its parent class would get the parent's layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (visibleSettingsElements[position]) {
            is BigNavigationElement -> R.layout.listitem_settings_big_navigation_element
            is BigNavigationWithButtonElement -> R.layout.listitem_settings_big_navigation_element_with_button
            is SmallNavigationElement -> R.layout.listitem_settings_small_navigation_element
            is LocationNavigationElement -> R.layout.listitem_settings_location_navigation_element
            is HeaderElement -> R.layout.listitem_settings_header_element
            is SwitchElement -> R.layout.listitem_settings_switch_element
            is SensitivityElement -> R.layout.listitem_settings_sensitivity_element
            is TimePickerElement -> R.layout.listitem_settings_timepicker_element
            is DebugSwitchModeElement -> R.layout.listitem_settings_debug_switch_mode_element
            is ButtonElement -> R.layout.listitem_settings_button_element
            is TutorialElement -> R.layout.listitem_settings_tutorial
            is EditTextElement -> R.layout.listitem_settings_edittext_element
            is ClipboardElement -> R.layout.listitem_settings_clipboard_element
            is RadioButtonGroupElement -> R.layout.listitem_settings_radiobuttongroup_element
            is TextViewElement -> R.layout.listitem_settings_textview_element
            is DebugFirmwareUpdateElement -> R.layout.listitem_settings_debug_firmware_update_element
            is ClickableTextViewElement -> R.layout.listitem_settings_clickable_textview_element
            else -> -1
        }
    }

    /**
     * Shows only the header title, which is blank while no element is set.
     */
    class HeaderElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: HeaderElement? = null
        override fun bind() {
            val view = itemView.findViewById<TextView>(R.id.listItem_settings_headerElement_title)
            view.text = element?.title
        }
    }

    /**
     * Base class for rows that open another screen. Each subclass owns a placeholder element that
     * setElement overwrites in place. The model is optional and is null for holders made in
     * onCreateViewHolder's else branch.
     */
    abstract class AbstractNavigationElementViewHolder(val context: Context, view: View, val luminaireModel: LuminaireModel? = null) : SettingsViewHolder(view) {
        abstract val element: AbstractNavigationElement

        /**
         * Returns without doing anything when the context is not an AppCompatActivity. Every
         * SettingsActivityEnum value has a branch. The four web page entries share
         * SettingsWebViewActivity and differ only in the string resource id passed as an extra.
         * ChangeGroupPin reuses the create-group screen with the change-PIN flag. ShareSettings
         * does nothing, and None only shows a toast with the title.
         */
        fun navigateToActivity() {
            val activity = context as? AppCompatActivity ?: return
            when (element.navigateTo) {
                SettingsActivityEnum.General -> activity.startActivity<SettingsGeneralActivity>()
                SettingsActivityEnum.Calibration -> activity.startActivity<SettingsCalibrationActivity>()
                SettingsActivityEnum.AutomaticMode -> activity.startActivity<SettingsAutomaticActivity>()
                // The temperature curve screen is told through an intent extra whether it is in
                // smart connect mode, taken from the element.
                SettingsActivityEnum.TemperatureCurve -> activity.startActivity<SettingsTemperatureCurveActivity>(Prefs.INTENT_EXTRA_SETTINGS_SMART_CONNECT_MODE to element.isInSmartConnectMode)
                SettingsActivityEnum.Misc -> activity.startActivity<SettingsMiscActivity>()
                SettingsActivityEnum.SiteNotice -> activity.startActivity<SettingsWebViewActivity>(Prefs.INTENT_EXTRA_SETTINGS_WEBVIEW_ID to R.string.settings_imprint)
                SettingsActivityEnum.PrivacyPolicy -> activity.startActivity<SettingsWebViewActivity>(Prefs.INTENT_EXTRA_SETTINGS_WEBVIEW_ID to R.string.settings_privacy)
                SettingsActivityEnum.Contact -> activity.startActivity<SettingsWebViewActivity>(Prefs.INTENT_EXTRA_SETTINGS_WEBVIEW_ID to R.string.settings_contact)
                SettingsActivityEnum.Licences -> activity.startActivity<SettingsWebViewActivity>(Prefs.INTENT_EXTRA_SETTINGS_WEBVIEW_ID to R.string.settings_licenses)
                SettingsActivityEnum.SmartConnect -> activity.startActivity<SettingsSmartConnectActivity>()
                SettingsActivityEnum.CreateGroup -> activity.startActivity<SettingsCreateGroupActivity>()
                SettingsActivityEnum.ChangeGroupPin -> activity.startActivity<SettingsCreateGroupActivity>(Prefs.INTENT_EXTRA_SETTINGS_CHANGE_PIN to true)
                SettingsActivityEnum.ManageGroup -> activity.startActivity<SettingsManageGroupActivity>()
                SettingsActivityEnum.ManageSwitch -> activity.startActivity<SettingsManageSwitchActivity>()
                SettingsActivityEnum.EditGroup -> activity.startActivity<SettingsEditGroupActivity>()
                SettingsActivityEnum.EditLamp -> activity.startActivity<SettingsEditLampActivity>()
                SettingsActivityEnum.Location -> activity.startActivity<SettingsLocationActivity>()
                SettingsActivityEnum.ShareSettings -> {}
                SettingsActivityEnum.None -> activity.toast("Clicked ${element.title}")
            }
        }

        /**
         * element is a val, so a bound element cannot replace it. copyValues updates the
         * holder-owned instance instead, and bind reads only that copy.
         */
        open fun setElement(element: AbstractNavigationElement) {
            this.element.copyValues(element)
        }
    }

    class BigNavigationElementViewHolder(context: Context, view: View, luminaireModel: LuminaireModel? = null) : AbstractNavigationElementViewHolder(context, view, luminaireModel) {
        /**
         * Placeholder read by bind until setElement copies the real element's values into it.
         */
        override val element: BigNavigationElement =
            BigNavigationElement("", SettingsActivityEnum.None, "", false, LuminaireEdition.SMARTCONNECT, listOf(), listOf())

        /**
         * The subtitle is chosen by edition: SINGLE shows subtitle, and any other edition, or a
         * missing model, shows alternateSubtitle. The subtitle is hidden when the chosen text is
         * empty, and the hint is hidden when it is exactly "". Taps are handled by
         * BigNavigationElementBindClickListener, which receives the row and this holder.
         */
        override fun bind() {
            val view = itemView.findViewById<TextView>(R.id.listItem_settings_bigNavigationElement_title)
            view.text = element.title
            val textView = itemView.findViewById<TextView>(R.id.listItem_settings_bigNavigationElement_subtitle)
            textView.text = when (luminaireModel?.luminaireEdition) {
                LuminaireEdition.SINGLE -> element.subtitle
                else -> element.alternateSubtitle
            }
            // The check reads the text back from the TextView, which never returns null, so a null
            // subtitle also ends up hidden.
            if (textView.text.isEmpty()) {
                textView.gone()
            } else {
                textView.visible()
            }
            val hintView = itemView.findViewById<TextView>(R.id.listItem_settings_bigNavigationElement_hint)
            hintView.text = element.hint
            if (element.hint == "") {
                hintView.visibility = View.GONE
            } else {
                hintView.visibility = View.VISIBLE
            }
            itemView.findViewById<ImageView>(R.id.listItem_settings_bigNavigationElement_icon).setImageResource(element.iconResId)
            itemView.setOnClickListener(BigNavigationElementBindClickListener(itemView, this))
        }

        /**
         * Reopens the PIN dialog with the wrong-PIN message. Its failure callback points back
         * here, so each failed entry opens another dialog until the PIN passes or the user
         * cancels, and success navigates to the target screen.
         */
        fun showFailureDialog(context: Context) {
            val message = context.getString(R.string.enter_group_pin_error_message)
            showSmartConnectDialog(message, onSuccess = { navigateToActivity() }, onFailure = { showFailureDialog(context) })
        }

        /**
         * Builds and shows the admin PIN dialog. The entered digits are judged by
         * SmartConnectPinClickListener, which gets the dialog view, this holder, the message and
         * both callbacks. The return value is the result of setSoftInputMode, or null when the
         * dialog has no window, and callers do not need it.
         */
        fun showSmartConnectDialog(message: String, onSuccess: () -> Unit, onFailure: () -> Unit): Unit? {
            val context = itemView.context
            val builder = AlertDialog.Builder(context)
            val view = context.inflate(R.layout.alertdialog_edittext)
            view.findViewById<TextView>(R.id.alertDialog_title).text = context.getString(R.string.smart_connect_admin)
            view.findViewById<TextView>(R.id.alertDialog_message).text = message
            // Number input with the password variation, so the entered digits are masked.
            view.findViewById<EditText>(R.id.alertDialog_editText).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // The length cap stops typing at Prefs.PIN_LENGTH characters. Copy and paste are also
            // disabled on the field.
            view.findViewById<EditText>(R.id.alertDialog_editText).filters = arrayOf(InputFilter.LengthFilter(Prefs.PIN_LENGTH))
            view.findViewById<EditText>(R.id.alertDialog_editText).disableCopyPaste()
            builder.setView(view)
            builder.setPositiveButton(context.getString(R.string.general_continue2), SmartConnectPinClickListener(view, this@BigNavigationElementViewHolder, message, onSuccess, onFailure))
            builder.setNegativeButton(context.getString(R.string.general_cancel), SmartConnectCancelClickListener)
            val dialog: AlertDialog = builder.create()
            dialog.setOnShowListener(SmartConnectDialogShowListener(context, dialog, view))
            dialog.setOnDismissListener(SmartConnectDismissListener(context, view))
            dialog.show()
            // The keyboard mode is set after show(), so the keyboard stays visible while the
            // dialog is open.
            return dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    /**
     * Row with a share button instead of a tappable row. bind sets a click listener only on the
     * button, and the button's label is a fixed string resource, not taken from the element.
     */
    class BigNavigationElementWithButtonViewHolder(context: Context, view: View, luminaireModel: LuminaireModel? = null) : AbstractNavigationElementViewHolder(context, view, luminaireModel) {
        /**
         * Placeholder holding a no-op button action until setElement copies the real values in.
         */
        override val element: BigNavigationWithButtonElement =
            BigNavigationWithButtonElement("", SettingsActivityEnum.None, false, listOf(), BigNavigationButtonNoOpAction)

        override fun bind() {
            val titleView = itemView.findViewById<TextView>(R.id.listItem_settings_bigNavigationElementWithButton_title)
            titleView.text = element.title
            val subtitleView = itemView.findViewById<TextView>(R.id.listItem_settings_bigNavigationElementWithButton_subtitle)
            subtitleView.text = element.subtitle
            if (subtitleView.text.isEmpty()) {
                subtitleView.gone()
            } else {
                subtitleView.visible()
            }
            itemView.findViewById<Button>(R.id.listItem_settings_shareSettings_button).setText(R.string.group_settings_share_settings_button)
            itemView.findViewById<Button>(R.id.listItem_settings_shareSettings_button).setOnClickListener(BigNavigationElementWithButtonClickListener(itemView, this))
        }
    }

    /**
     * Compact navigation row. The hint shows only when it is non-empty and its edition equals the
     * model's current edition or is BOTH. For example, a hint bound to SINGLE is hidden while the
     * model reports SMARTCONNECT.
     */
    class SmallNavigationElementViewHolder(context: Context, view: View, luminaireModel: LuminaireModel? = null) : AbstractNavigationElementViewHolder(context, view, luminaireModel) {
        /**
         * Placeholder overwritten by setElement before bind reads it.
         */
        override val element: SmallNavigationElement =
            SmallNavigationElement("", SettingsActivityEnum.Calibration)

        override fun bind() {
            val view = itemView.findViewById<TextView>(R.id.listItem_settings_navigationElement_title)
            view.text = element.title
            val hintView = itemView.findViewById<TextView>(R.id.listItem_settings_navigationElement_hint)
            hintView.text = element.hint
            val hintLuminaireEdition = element.hintVisibleInLuminaireEdition
            if (element.hint == "") {
                hintView.visibility = View.GONE
            } else {
                hintView.visibility = if (hintLuminaireEdition == luminaireModel?.luminaireEdition || hintLuminaireEdition == LuminaireEdition.BOTH) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            // Tapping the row opens the screen named by the copied navigateTo value.
            itemView.setOnClickListener { navigateToActivity() }
        }
    }

    /**
     * Navigation row that also shows the current coordinates under its title.
     */
    class LocationNavigationElementViewHolder(context: Context, view: View, luminaireModel: LuminaireModel? = null) : AbstractNavigationElementViewHolder(context, view, luminaireModel) {
        override val element: LocationNavigationElement =
            LocationNavigationElement("", SettingsActivityEnum.Location)

        override fun bind() {
            val view = itemView.findViewById<TextView>(R.id.listItem_settings_locationNavigationElement_title)
            view.text = element.title
            setLocationName(itemView)
            itemView.setOnClickListener { navigateToActivity() }
        }

        /**
         * Each coordinate comes from the model's location and falls back to the stored preference
         * when the model or its location is null. Both are formatted with four decimals under
         * Locale.US, so the decimal separator is always a dot: 48.1 and 11.5 become "48.1000,
         * 11.5000".
         */
        private fun setLocationName(view: View) {
            val lat = luminaireModel?.location?.latitude ?: applicationPreferences.locationLat
            val lng = luminaireModel?.location?.longitude ?: applicationPreferences.locationLng
            val latString = String.format(Locale.US, "%.4f", lat)
            val longString = String.format(Locale.US, "%.4f", lng)
            val locationString = "$latString, $longString"
            val locationView = view.findViewById<TextView>(R.id.listItem_settings_locationNavigationElement_location)
            locationView.text = locationString
        }
    }

    /**
     * Switch row bound to a mutable property reference on the element. Reading calls the getter,
     * and toggling calls the setter with the new state.
     */
    class SwitchElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: SwitchElement? = null
        override fun bind() {
            val view = itemView.findViewById<TextView>(R.id.listItem_settings_switchElement_title)
            view.text = element?.title
            val switch = itemView.findViewById<SwitchCompat>(R.id.listItem_settings_switchElement_switch)
            // With no element the switch shows as checked. The state is set before the new
            // listener is attached, so this assignment does not report back through this holder's
            // own listener.
            switch.isChecked = element?.isChecked?.call() ?: true
            itemView.findViewById<SwitchCompat>(R.id.listItem_settings_switchElement_switch).setOnCheckedChangeListener { _, isChecked ->
                element?.isChecked?.setter?.call(isChecked)
            }
        }
    }

    /**
     * Slider row bound to the element's value property reference. With no element the slider shows
     * 1, and every change reported by the slider is written back through the setter.
     */
    class SensitivityElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: SensitivityElement? = null
        override fun bind() {
            val view = itemView.findViewById<TextView>(R.id.listItem_settings_sensitivityElement_title)
            view.text = element?.title
            val seekBar = itemView.findViewById<SensitivitySlider>(R.id.listItem_settings_sensitivityElement_seekBar)
            seekBar.progress = element?.value?.call() ?: 1
            seekBar.listener = {
                element?.value?.setter?.call(it)
            }
        }
    }

    /**
     * Row with a minute picker. A tap is handed to TimePickerToggleClickListener, and bind
     * rebuilds the picker's values on every call.
     */
    class TimePickerElementViewHolder(view: View, val luminaireModel: LuminaireModel? = null) : SettingsViewHolder(view) {
        var element: TimePickerElement? = null
        override fun bind() {
            itemView.setOnClickListener(TimePickerToggleClickListener(itemView))
            val numberPicker = itemView.findViewById<NumberPicker>(R.id.listItem_settings_timePickerElement_numberPicker)
            setupNumberPickerDividers(numberPicker)
            setupNumberPickerValues(numberPicker, itemView.findViewById(R.id.listItem_settings_timePickerElement_time))
        }

        // Tints the picker's private selection divider, reached via reflection
        private fun setupNumberPickerDividers(picker: NumberPicker) {
            try {
                val field = picker.javaClass.getDeclaredField("mSelectionDivider")
                field.isAccessible = true
                val drawable = DrawableCompat.wrap(field.get(picker) as Drawable)
                DrawableCompat.setTint(drawable, ContextCompat.getColor(picker.context, R.color.SensitivitySliderProgressDrawableBackgroundColor))
                field.set(picker, drawable)
            } catch (_: Exception) {
            }
        }

        /**
         * The values depend on the API version. With no model or LLWP the list is 5 to 60 in steps
         * of 5, which is 12 entries. LUMOBI gets 16 fixed entries from 1 to 240, and any other
         * version gets none. "1" is then put at index 0, so LLWP ends with 13 entries and maxValue
         * 12.
         */
        private fun setupNumberPickerValues(picker: NumberPicker, valueTextView: TextView) {
            val newValues = mutableListOf<String>()
            // displayedValues is cleared before maxValue changes, so the picker never pairs the
            // new range with an earlier array of a different length.
            picker.displayedValues = null
            picker.wrapSelectorWheel = false
            if (luminaireModel == null || luminaireModel.apiVersion == APIVersion.LLWP) {
                for (i in 5..60 step 5) newValues.add(i.toString())
            } else if (luminaireModel.apiVersion == APIVersion.LUMOBI) {
                newValues.add(1.toString())
                newValues.add(2.toString())
                newValues.add(3.toString())
                newValues.add(4.toString())
                newValues.add(5.toString())
                newValues.add(10.toString())
                newValues.add(15.toString())
                newValues.add(20.toString())
                newValues.add(25.toString())
                newValues.add(30.toString())
                newValues.add(40.toString())
                newValues.add(50.toString())
                newValues.add(60.toString())
                newValues.add(120.toString())
                newValues.add(180.toString())
                newValues.add(240.toString())
            }
            newValues.add(0, 1.toString())

            picker.minValue = 0
            picker.maxValue = newValues.size - 1
            picker.displayedValues = newValues.toTypedArray()
            // The picker's value is an index into newValues. For example, with the LLWP list,
            // index 2 shows "10", and 10 is written to the element's minute property.
            picker.setOnValueChangedListener { _, _, newVal ->
                valueTextView.text = getValueText(picker, newVal)
                element?.minute?.setter?.call(newValues[newVal].toInt())
            }
            // A programmatic setValue does not fire OnValueChangedListener, so the text under the
            // picker is set by hand right after.
            picker.value = getValueIndex()
            valueTextView.text = getValueText(picker, picker.value)
        }

        /**
         * Finds the stored minute by string match in the displayed values: minute 15 gives the
         * index of "15". With no element the search string is "null", and a minute that is not in
         * the list also yields -1.
         */
        private fun getValueIndex(): Int {
            val picker = itemView.findViewById<NumberPicker>(R.id.listItem_settings_timePickerElement_numberPicker)
            return picker.displayedValues.indexOf(element?.minute?.getter?.call().toString())
        }

        /**
         * Formats the minutes string resource with the numeric value shown at that index.
         */
        private fun getValueText(picker: NumberPicker, newVal: Int): String {
            return picker.context.getString(R.string.minutes, picker.displayedValues[newVal].toInt())
        }
    }

    /**
     * Debug row with two modes. Edition mode shows and flips the luminaire edition. Any other mode
     * shows and flips the group subtype. Clicks change nothing while there is no model.
     */
    class DebugSwitchModeElementViewHolder(view: View, val luminaireModel: LuminaireModel? = null) : SettingsViewHolder(view) {
        var element: DebugSwitchModeElement? = null
        override fun bind() {
            val view = itemView
            if (element?.mode == DebugSwitchMode.Edition) {
                view.findViewById<TextView>(R.id.listItem_settings_debugSwitchModeElement_title).text = when (luminaireModel?.luminaireEdition) {
                    LuminaireEdition.SINGLE -> view.context.getString(R.string.smart_single)
                    else -> view.context.getString(R.string.smart_connect)
                }
                view.findViewById<TextView>(R.id.listItem_settings_debugSwitchModeElement_subtitle).text = when (luminaireModel?.luminaireEdition) {
                    LuminaireEdition.SINGLE -> view.context.getString(R.string.switch_to_smart_connect_settings)
                    else -> view.context.getString(R.string.switch_to_smart_single_settings)
                }
                view.setOnClickListener {
                    luminaireModel?.apply {
                        // SINGLE becomes SMARTCONNECT, and every other edition becomes SINGLE.
                        luminaireEdition = when (luminaireEdition) {
                            LuminaireEdition.SINGLE -> LuminaireEdition.SMARTCONNECT
                            else -> LuminaireEdition.SINGLE
                        }
                    }
                }
            } else {
                // Title and subtitle are empty strings when the subtype is neither WithGroup nor
                // WithoutGroup.
                view.findViewById<TextView>(R.id.listItem_settings_debugSwitchModeElement_title).text = when (luminaireModel?.luminaireSubtype) {
                    LuminaireSubtype.WithGroup -> view.context.getString(R.string.debug_hasGroup_on_title)
                    LuminaireSubtype.WithoutGroup -> view.context.getString(R.string.debug_hasGroup_off_title)
                    else -> ""
                }
                view.findViewById<TextView>(R.id.listItem_settings_debugSwitchModeElement_subtitle).text = when (luminaireModel?.luminaireSubtype) {
                    LuminaireSubtype.WithGroup -> view.context.getString(R.string.debug_hasGroup_on_hint)
                    LuminaireSubtype.WithoutGroup -> view.context.getString(R.string.debug_hasGroup_off_hint)
                    else -> ""
                }
                view.setOnClickListener {
                    luminaireModel?.apply {
                        // The two known subtypes swap, and any other value becomes WithoutGroup.
                        luminaireSubtype = when (luminaireSubtype) {
                            LuminaireSubtype.WithGroup -> LuminaireSubtype.WithoutGroup
                            LuminaireSubtype.WithoutGroup -> LuminaireSubtype.WithGroup
                            else -> LuminaireSubtype.WithoutGroup
                        }
                    }
                }
            }
        }
    }

    /**
     * Debug row whose only behaviour is the FirmwareUpdateClickListener attached to it. bind never
     * reads the element.
     */
    class DebugFirmwareUpdateElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: DebugFirmwareUpdateElement? = null
        override fun bind() {
            itemView.setOnClickListener(FirmwareUpdateClickListener(itemView))
        }
    }

    class ButtonElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: ButtonElement? = null
        override fun bind() {
            // The button label is empty and the tap does nothing while there is no element or no
            // action.
            itemView.findViewById<Button>(R.id.listItem_settings_buttonElement_button).text = element?.title ?: ""
            itemView.findViewById<Button>(R.id.listItem_settings_buttonElement_button).setOnClickListener { element?.action?.invoke() }
        }
    }

    class TutorialElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: TutorialElement? = null
        override fun bind() {
            itemView.setOnClickListener(TutorialClickListener(itemView))
        }
    }

    /**
     * Row showing an editable text value. A tap opens a text-entry dialog, whose OK button is
     * handled by EditTextDialogClickListener.
     */
    class EditTextElementViewHolder(view: View, private var luminaireModel: LuminaireModel) : SettingsViewHolder(view) {
        var element: EditTextElement? = null

        override fun bind() {
            setupEditText()
            // Only an element whose title matches lampNameReference can be made read-only. All
            // other edit elements are always clickable. A reused holder starts editable-looking
            // and without the previous element's click listener.
            itemView.findViewById<ImageView>(R.id.listItem_settings_editTextElement_image).visible()
            itemView.setOnClickListener(null)
            if (element?.title == lampNameReference(luminaireModel)) {
                if (element?.isEditable == false) {
                    itemView.findViewById<ImageView>(R.id.listItem_settings_editTextElement_image).gone()
                } else {
                    itemView.setOnClickListener { getAlertDialog().show() }
                }
            } else {
                itemView.setOnClickListener { getAlertDialog().show() }
            }
        }

        /**
         * The title is a property reference that is called at bind time, so the row shows the
         * value current at that moment.
         */
        private fun setupEditText() {
            val titleView = itemView.findViewById<TextView>(R.id.listItem_settings_editTextElement_title)
            titleView.text = element?.title?.call()
        }

        /**
         * Builds a new dialog on every tap. The text field has two filters with the same
         * Prefs.ALIAS_BYTE_COUNT_MAX limit: a character-count LengthFilter and a
         * ByteCountInputFilter configured for UTF-8.
         */
        private fun getAlertDialog(): AlertDialog {
            val context = itemView.context
            val builder = AlertDialog.Builder(context)
            val view = context.inflate(R.layout.alertdialog_edittext)
            view.findViewById<TextView>(R.id.alertDialog_title).text = element?.dialogTitle
            view.findViewById<TextView>(R.id.alertDialog_message).text = element?.dialogMessage
            view.findViewById<EditText>(R.id.alertDialog_editText).inputType = InputType.TYPE_CLASS_TEXT
            view.findViewById<EditText>(R.id.alertDialog_editText).filters = arrayOf(InputFilter.LengthFilter(Prefs.ALIAS_BYTE_COUNT_MAX), ByteCountInputFilter(Prefs.ALIAS_BYTE_COUNT_MAX, StandardCharsets.UTF_8))
            builder.setView(view)
            // OK hands the dialog view and this holder to EditTextDialogClickListener. Cancel uses
            // EditTextDialogDismissListener.
            builder.setPositiveButton(context.getString(R.string.general_ok), EditTextDialogClickListener(view, this@EditTextElementViewHolder))
            builder.setNegativeButton(context.getString(R.string.general_cancel), EditTextDialogDismissListener)
            val dialog: AlertDialog = builder.create()
            // A dialog holds one show listener. When onDialogOpenAction is set, it replaces
            // DialogButtonDescriptionListener.
            dialog.setOnShowListener(DialogButtonDescriptionListener(dialog))
            // The close action runs on any dismissal, whether through OK, Cancel or back, and is
            // registered only when the element has one.
            if (element?.onDialogCloseAction != null) {
                dialog.setOnDismissListener { element?.onDialogCloseAction?.invoke() }
            }
            if (element?.onDialogOpenAction != null) {
                dialog.setOnShowListener { element?.onDialogOpenAction?.invoke() }
            }
            // Unlike the PIN dialog, the keyboard mode is set before show(). The caller shows the
            // dialog.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            return dialog
        }
    }

    /**
     * Row that shows a title, with tap handling delegated to ClipboardCopyClickListener.
     */
    class ClipboardElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: ClipboardElement? = null
        override fun bind() {
            val titleView = itemView.findViewById<TextView>(R.id.listItem_settings_clipboardElement_title)
            titleView.text = element?.title
            itemView.setOnClickListener(ClipboardCopyClickListener(itemView))
        }
    }

    /**
     * Two-button choice bound to an integer property reference on the element. Index 0 is the
     * first button, and every other index is the second.
     */
    class RadioButtonGroupElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: RadioButtonGroupElement? = null
        override fun bind() {
            val view = itemView
            // A missing element or value selects the first button. A stored 2 would also show the
            // second button, and choosing that button writes 1 back.
            view.findViewById<RadioGroup>(R.id.listItem_settings_radioButtonGroupElement_radioGroup).check(getIdOfRadioButtonAtIndex(element?.value?.call() ?: 0))
            view.findViewById<RadioGroup>(R.id.listItem_settings_radioButtonGroupElement_radioGroup).setOnCheckedChangeListener { _, checkedId ->
                element?.value?.setter?.call(getIndexOfRadioButtonId(checkedId))
            }
            view.findViewById<RadioButton>(R.id.listItem_settings_radioButtonGroupElement_firstRadioButton).text = element?.firstButtonTitle
            view.findViewById<RadioButton>(R.id.listItem_settings_radioButtonGroupElement_secondRadioButton).text = element?.secondButtonTitle
        }

        /**
         * Any index other than 0 maps to the second button, so this never returns an unknown id.
         */
        private fun getIdOfRadioButtonAtIndex(index: Int): Int = when (index) {
            0 -> R.id.listItem_settings_radioButtonGroupElement_firstRadioButton
            else -> R.id.listItem_settings_radioButtonGroupElement_secondRadioButton
        }

        /**
         * Any id other than the first button's maps to 1.
         */
        private fun getIndexOfRadioButtonId(id: Int): Int = when (id) {
            R.id.listItem_settings_radioButtonGroupElement_firstRadioButton -> 0
            else -> 1
        }
    }

    /**
     * Read-only text row, blank while no element is set.
     */
    class TextViewElementViewHolder(view: View) : SettingsViewHolder(view) {
        var element: TextViewElement? = null
        override fun bind() {
            itemView.findViewById<TextView>(R.id.listItem_settings_textViewElement_title).text = element?.title
        }
    }

    /**
     * Row whose tap opens a confirmation dialog for the element's click action. A row with no
     * click action ignores taps.
     */
    class ClickableTextViewElementViewHolder(view: View, val luminaireModel: LuminaireModel, val pairingService: PairingService, val bicultService: BicultService) : SettingsViewHolder(view) {
        var element: ClickableTextViewElement? = null
        override fun bind() {
            itemView.findViewById<TextView>(R.id.listItem_settings_clickableTextViewElement_title).text = element?.title
            itemView.setOnClickListener {
                if (element?.clickAction != null) {
                    showResetDialog(it.context, element?.clickAction!!)
                }
            }
        }

        /**
         * The title and message are chosen per action, and both when-expressions cover every
         * SettingsClickAction, so a new action needs a branch in each. The HCL demo branch starts
         * with an empty message and its own dialog. The other actions get a yes/cancel
         * confirmation.
         */
        private fun showResetDialog(context: Context, clickAction: SettingsClickAction) {
            val dialogTitle = when (clickAction) {
                SettingsClickAction.FactoryReset -> context.getString(R.string.reset_to_defaults)
                SettingsClickAction.DisbandGroup -> context.getString(R.string.edit_group_delete_group)
                SettingsClickAction.HclDemoMode -> context.getString(R.string.settings_hcl_demo_mode_title)
            }
            val dialogMessage = when (clickAction) {
                SettingsClickAction.FactoryReset -> context.getString(R.string.resetLamp_message)
                SettingsClickAction.DisbandGroup -> context.getString(R.string.edit_group_delete_group_dialog_message)
                SettingsClickAction.HclDemoMode -> ""
            }

            // Before the demo starts, this branch records the start colour temperature and both
            // channels' enabled flags and values. It then dims both channels to their maximum over
            // 300 ms. In each dimLight call the boolean picks the channel, false for the indirect
            // light and true for the direct light.
            if (element?.clickAction == SettingsClickAction.HclDemoMode) {
                // Ref boxes act as mutable slots shared between the cancel lambda and
                // HclDemoModeDialogShowListener. The timer slot starts empty, and the cancel
                // button acts on whatever timer has been stored there by the time it is pressed.
                val timer = Ref.ObjectRef<CountDownTimer?>()
                val startTemperature = luminaireModel.lightTemperatureValue
                val indirectLight = luminaireModel.indirectLight
                val indirectEnabled = indirectLight.isEnabled
                val indirectValue = indirectLight.value
                pairingService.dimLight(false, Timed(indirectLight.maxValue, 300, TimeUnit.MILLISECONDS))
                val directLight = luminaireModel.directLight
                val directEnabled = directLight.isEnabled
                val directValue = directLight.value
                pairingService.dimLight(true, Timed(directLight.maxValue, 300, TimeUnit.MILLISECONDS))
                val step = 0
                // The demo lasts 60,000 ms, split into 24 × 4 = 96 steps, so interval is 60,000 /
                // 96 = 625 ms per step.
                val duration: Long = 1000 * 60
                val interval = duration / (24 * 4)
                val alertDialog = AlertDialog.Builder(context)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setNegativeButton(R.string.general_cancel) { dialog, _ ->
                        timer.element?.cancel()
                        // cancel() stops the timer without calling onFinish, so onFinish is
                        // invoked by hand. The queue is cleared first, so anything onFinish sends
                        // is not dropped.
                        pairingService.clearQueue()
                        timer.element?.onFinish()
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .create()
                // The show listener gets the timer slot, a step counter starting at 0, the message
                // slot, the saved start temperature and light states, the demo duration and the
                // step interval.
                alertDialog.setOnShowListener(HclDemoModeDialogShowListener(this, alertDialog, timer, Ref.IntRef().apply { element = step },
                    Ref.ObjectRef<String?>().apply { element = dialogMessage }, context, startTemperature,
                    Ref.IntRef().apply { element = indirectValue }, Ref.BooleanRef().apply { element = indirectEnabled },
                    Ref.IntRef().apply { element = directValue }, Ref.BooleanRef().apply { element = directEnabled }, duration, interval))
                alertDialog.show()
            } else {
                val alertDialog = AlertDialog.Builder(context)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setPositiveButton(R.string.general_yes) { _, _ ->
                        when (element?.clickAction) {
                            // A factory reset is only announced by emitting true on the model's
                            // subject. The reset itself is carried out by whatever subscribes to
                            // it.
                            SettingsClickAction.FactoryReset -> luminaireModel.factoryResetClickedSubject.onNext(true)
                            SettingsClickAction.DisbandGroup -> {
                                // After the disband message is sent, the QR scanner is started
                                // with NEW_TASK and CLEAR_TASK. This clears the existing task, so
                                // back does not lead to the screens of the disbanded group.
                                pairingService.sendDisbandGroupMessage(true)
                                val intent = context.intentFor<QRCodeScannerActivity>()
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                context.startActivity(intent)
                            }
                            else -> {
                            }
                        }
                    }
                    .setNegativeButton(R.string.general_cancel, ResetDialogDismissListener)
                    .setCancelable(false)
                    .create()
                // ResetDialogShowListener gets the dialog once it is shown. Cancel goes to
                // ResetDialogDismissListener.
                alertDialog.setOnShowListener(ResetDialogShowListener(alertDialog))
                alertDialog.show()
            }
        }
    }

    /**
     * Base holder for every row type. The adapter always assigns the element before calling bind.
     */
    abstract class SettingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind()
    }
}
