package com.syvarix.syvarix.utils

/**
 * The name some callers use for SimSettingsHelper.
 */
typealias SimResolver = SimSettingsHelper
