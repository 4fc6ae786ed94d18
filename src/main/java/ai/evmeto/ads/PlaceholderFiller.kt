package ai.evmeto.ads

import kotlin.text.Regex

/**
 * Replaces each key of [values] in the given text with its value when that value is
 * non-blank, then strips any `{NAME}` placeholder that is still left.
 */
object PlaceholderFiller {

    /**
     * Matches only letters and underscores in braces, so `{}` or `{A1}` is left in place.
     */
    val placeholderPattern = Regex("\\{[A-Za-z_]+\\}")

    fun fillPlaceholders(inHTML: String?, values: Map<String, String?>): String? {
        if (inHTML == null) return null
        var out: String = inHTML

        // Replace each key only when its value is non-blank.
        for ((key, v) in values) {
            if (v.isNullOrBlank()) continue
            // Literal replacement done in map order; a value that contains a later key is replaced
            // again.
            out = out.replace(key, v)
        }

        return placeholderPattern.replace(out, "")
    }
}
