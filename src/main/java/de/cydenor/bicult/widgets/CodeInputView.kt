/*
 * Lets the user type a numeric code into a row of text fields that each show one character. All
 * typing goes into a hidden edit text that is added as a child, and every touch on the widget
 * focuses that field and opens the keyboard. Each text change copies the typed characters into the
 * fields and reports the current code to the listener, with a flag that is true when the code
 * fills every field. The field count is found again on each use by scanning the child views, so
 * the inflated layout decides how many digits are needed.
 */
package de.cydenor.bicult.widgets

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import de.cydenor.bicult.R
import de.cydenor.bicult.extensions.inflate
import de.cydenor.bicult.extensions.showKeyboard

class CodeInputView : LinearLayout, TextWatcher,
    View.OnFocusChangeListener,
    TextView.OnEditorActionListener, LockedKeyboardEditText.BackButtonPressedListener {

    private lateinit var editText: LockedKeyboardEditText

    private val defaultEmpty = "-"

    var listener: ICodeInputCompletedListener? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The Done action reaches the listener only when the code fills every field; returning
        // true for every action marks it as handled, so the default editor action handling does
        // not run.
        if (editText.text.count() == getCodeInputFields(this).size &&
                actionId == EditorInfo.IME_ACTION_DONE)
        {
            listener?.onCodeInputDoneClick()
        }
        return true
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    {
        // Inflating must come first, because the code fields come from this layout and
        // initEditText sizes its length filter from them.
        inflate(R.layout.widget_codeinputview)

        orientation = HORIZONTAL

        background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.default_light_gray_background,
            null
        )

        isClickable = true
        initEditText()

        for (codeInputField in getCodeInputFields(this))
        {
            codeInputField.transformationMethod = NumericKeyboardTransformationMethod()
            // Every field starts with the placeholder shown for a missing digit.
            codeInputField.text = defaultEmpty
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int)
            : super(context, attrs, defStyle, defStyleRes) {
        inflate(R.layout.widget_codeinputview)

        orientation = HORIZONTAL

        background = ResourcesCompat.getDrawable(
            resources,
            R.drawable.default_light_gray_background,
            null
        )

        isClickable = true

        initEditText()

        for (codeInputField in getCodeInputFields(this))
        {
            codeInputField.transformationMethod = NumericKeyboardTransformationMethod()
            codeInputField.text = defaultEmpty
        }
    }

    // Invisible 1x1 edit text that receives the keyboard input shown in the code fields
    private fun initEditText() {
        val color: Int = ResourcesCompat.getColor(resources, android.R.color.transparent, null)

        editText = LockedKeyboardEditText(context)
        editText.setBackgroundColor(color)
        editText.setTextColor(color)
        editText.setHeight(1)
        editText.setWidth(1)
        editText.isCursorVisible = false
        // The length limit is computed before addView below, so the hidden field itself is not yet
        // among the scanned children and the limit matches the number of layout fields.
        editText.filters = arrayOf<InputFilter>(
            InputFilter.LengthFilter(getCodeInputFields(this).size))
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        editText.transformationMethod = NumericKeyboardTransformationMethod()
        editText.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        editText.onFocusChangeListener = this
        editText.addTextChangedListener(this)
        editText.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        editText.setOnEditorActionListener(this)
        editText.backButtonPressedListener = this

        addView(editText)
    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null) {
            return
        }

        // With 4 fields and the text "12", the fields show "1", "2", "-", "-", and the completion
        // check then reports false with "12".
        for (i in 0 until getCodeInputFields(this).size)
        {
            if (s.count() > i)
            {
                getCodeInputFields(this)[i].text = s[i].toString()
            }
            else
            {
                getCodeInputFields(this)[i].text = defaultEmpty
            }
        }

        // Runs after every change, including deletions, so the listener also learns when a full
        // code becomes incomplete again.
        checkCodeInputCompletion()
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Keeps the cursor at the end, so new digits are appended and a delete removes the last
        // digit.
        editText.setSelection(editText.text.length)
    }

    private fun checkCodeInputCompletion() {
        // Complete means the length equals the field count; the length filter keeps it from going
        // higher.
        val satisfiesDigits = editText.length() == getCodeInputFields(this).size
        listener?.onCodeInputChanged(satisfiesDigits, editText.text.toString())
    }

    /**
     * Returning true keeps touches from the child fields, so every touch goes to onTouchEvent
     * below.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            // A press anywhere on the widget moves focus to the hidden field and shows the
            // keyboard.
            setFocus()
            return true
        }

        return super.onTouchEvent(event)
    }

    fun setFocus() {
        editText.requestFocus()
        context.showKeyboard(editText)
    }

    private fun getCodeInputFields(codeInputView: CodeInputView): List<AppCompatTextView> {
        // Fields are returned in child order, and only AppCompatTextView children count, so other
        // layout children are skipped.
        return (0 until codeInputView.childCount)
            .asSequence()
            .map { i -> codeInputView.getChildAt(i) }
            .filterIsInstance<AppCompatTextView>().toList()
    }

    override fun onBackButtonPressed() {
        // Passes the hidden field's back press on to the listener.
        listener?.onBackButtonPressed()
    }

    /**
     * Receives Done presses, every change of the code with its completion flag, and back presses.
     */
    interface ICodeInputCompletedListener {
        fun onCodeInputDoneClick()
        fun onCodeInputChanged(completed: Boolean, code: String)
        fun onBackButtonPressed()
    }
}
