package com.syvarix.syvarix.utils

/**
 * The name some callers use for SendReport.
 */
typealias SendCallback = SendReport
