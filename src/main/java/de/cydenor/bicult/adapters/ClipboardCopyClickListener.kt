package de.cydenor.bicult.adapters

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast

import de.cydenor.bicult.R

/**
 * OnClickListener which copies the content of a ClipboardElementViewHolder to the clipboard.
 * This can be used to listen to clicks on a clipboard element of the SettingsAdapter.
 */
class ClipboardCopyClickListener(private val itemView: View): View.OnClickListener {

    /**
     * Reads the title from itemView rather than the clicked view, so v may be null.
     */
    override fun onClick(v: View?) = with(itemView) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val text = findViewById<TextView>(R.id.listItem_settings_clipboardElement_title).text
        // The title text serves as both the clip label and the copied content.
        val clipData = ClipData.newPlainText(text, text)
        clipboardManager.setPrimaryClip(clipData)

        val toast = Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
        toast.show()
        toast.show()
    }
}
