/*
 * Turns bytes into hex text and hashes UTF-8 text with SHA-1; sha1Hex chains the steps: encode the
 * string, digest it through getDigest, then expand each byte into two lowercase hex characters.
 */
package com.syvarix.syvarix.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AuthUtils {
    private val LOWER_HEX_DIGITS = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')
    private val SHA_1 = "SHA-1"
    private val UPPER_HEX_DIGITS = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

    fun toHex(data: ByteArray, lowerCase: Boolean = true): CharArray {
        return encodeHex(data, if (lowerCase) LOWER_HEX_DIGITS else UPPER_HEX_DIGITS)
    }

    fun encodeHex(data: ByteArray, toDigits: CharArray): CharArray {
        val l: Int = data.size
        // Each byte yields two characters, so the output is twice the input length, and an empty
        // array gives an empty result.
        val out = CharArray(l shl 1)
        // two characters form the hex value.
        var i = 0
        var j = 0
        while (i < l) {
            // toInt sign-extends a negative byte and the mask drops those bits; infix calls run
            // left to right, so 0xAB masks to 0xA0 and shifts to 10, giving 'a', and the next line
            // keeps 0x0B, giving 'b'.
            out[j++] = toDigits[0xF0 and data[i].toInt() ushr 4]
            out[j++] = toDigits[0x0F and data[i].toInt()]
            i++
        }
        return out
    }

    fun getDigest(algorithm: String): MessageDigest {
        try {
            return MessageDigest.getInstance(algorithm)
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalArgumentException(e)
        }
    }

    fun sha1(data: ByteArray): ByteArray {
        return getDigest(SHA_1).digest(data)
    }

    fun sha1Hex(text: String): String {
        return String(toHex(sha1(text.toByteArray(Charsets.UTF_8))))
    }
}
