package blacklist

/** A blacklist number as the data backup holds it. */
typealias BlackNumberItem = com.syvarix.syvarix.model.data.calls.CallRecord
