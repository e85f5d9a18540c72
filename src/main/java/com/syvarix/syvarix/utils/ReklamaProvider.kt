package com.syvarix.syvarix.utils

/**
 * The name some callers use for SendLimitChecker.
 */
typealias ReklamaProvider = SendLimitChecker
