/*
 * Consumer for a pair of status code and optional AutoReplyRule2; its body takes no action.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import io.reactivex.functions.Consumer

object PairReceiver : Consumer<Pair<Int, AutoReplyRule2?>> {
  override fun accept(pair: Pair<Int, AutoReplyRule2?>) {

  }
}
