package de.cydenor.bicult.helper

import android.text.InputFilter
import android.text.Spanned
import java.nio.charset.Charset

/**
 * [InputFilter] for filtering out all characters that would exceed a certain byte size.
 * @param maxByteCount The maximal number of bytes
 * @param charSet The [Charset] which is used for the conversion into bytes
 */
class ByteCountInputFilter(var maxByteCount: Int, private val charSet: Charset) : InputFilter {
    /**
     * Only the inserted text is measured. Returning null accepts it unchanged. Otherwise
     * characters are trimmed from its end until it fits: with UTF-8 and a max of 2, "aé" (3 bytes)
     * becomes "a".
     */
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        if (getByteCount(source) > maxByteCount) {
            var result: CharSequence = source
            // This ends as long as maxByteCount is not negative, because an empty sequence has 0
            // bytes.
            while (getByteCount(result) > maxByteCount) {
                result = result.dropLast(1)
            }

            return result
        }

        return null
    }

    private fun getByteCount(text: CharSequence): Int {
        return text.toString().toByteArray(charSet).size
    }
}
