/*
 * Pairs a call log item with its integer position.
 */
package com.syvarix.syvarix.model.data.calls

class CallLogPosition (val call: CallLogItem, val position: Int)
