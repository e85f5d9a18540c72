package com.syvarix.syvarix.utils

// The log tags some callers read as LogTag are TestTags' (vnclTest, addContactForViberTag, tag).
typealias LogTag = TestTags
