package com.syvarix.syvarix.utils

/**
 * Replaces Russian letters with the English letters that look the same
 * (PrefHelper KEY_PREF_NEED_REPLACE_SYMBOL_RU_ENG_*); every other character stays.
 */
class TextFormatter {
    fun scrambleText(text: String): String {
        val ru = "аеорсухАВЕКМНОРСТХ"
        val en = "aeopcyxABEKMHOPCTX"
        return text.map { c -> ru.indexOf(c).let { if (it < 0) c else en[it] } }.joinToString("")
    }
}
