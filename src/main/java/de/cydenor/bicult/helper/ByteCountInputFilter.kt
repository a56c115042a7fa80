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
     * The inserted text is measured against the room the kept text of the field leaves. Returning
     * null accepts it unchanged. Otherwise characters are trimmed from its end until it fits: with
     * UTF-8, a max of 2 and an empty field, "aé" (3 bytes) becomes "a".
     */
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val available = (maxByteCount - getByteCount(dest.removeRange(dstart, dend))).coerceAtLeast(0)
        if (getByteCount(source.subSequence(start, end)) > available) {
            var result: CharSequence = source.subSequence(start, end)
            // This ends because available is not negative and an empty sequence has 0 bytes.
            while (getByteCount(result) > available) {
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
