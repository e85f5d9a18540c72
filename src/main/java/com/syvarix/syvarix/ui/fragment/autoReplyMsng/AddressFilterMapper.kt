/*
 * Checks whether the address of the message held in messageRef appears in a pattern's
 * comma-separated numberForEdits list, and on a match writes the string held in replyIdRef into
 * the pattern's text. The outer flag repeats the input flag, and any input flag other than 1
 * yields (0, null).
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import io.reactivex.functions.Function
import kotlin.jvm.internal.Ref

internal class AddressFilterMapper (private val messageRef: Ref.ObjectRef<out Any>,  private val replyIdRef: Ref.ObjectRef<out Any>) : Function<Pair<Int, SmsPattern?>, Pair<Int, Pair<Int, SmsPattern?>?>> {

    override fun apply(t: Pair<Int, SmsPattern?>): Pair<Int, Pair<Int, SmsPattern?>?> {
        return if (t.first == 1){
            // The inner first value is 1 when the message address is in the pattern's number list
            val found: Pair<Int, SmsPattern?> = t.second?.run {
                val listOfPhones = numberForEdits.split(",")
                // Fallback address when no message is set
                val resultAddress = (messageRef.element as AutoReplyMessage?)?.numberAdress
                    ?: "_222_"
                val inList = listOfPhones.indexOf(resultAddress)
                return@run if (inList != -1) {
                    // This changes the pattern in place, so the same SmsPattern object carries the
                    // new text downstream; a null replyIdRef element sets the text to an empty
                    // string.
                    text = replyIdRef.element as String? ?: ""
                    Pair(1, this)
                } else {
                    Pair(0, this)
                }
            } ?: Pair(0, t.second)
            Pair(1, found)
        } else {
            Pair(0, null)
        }
    }
}
