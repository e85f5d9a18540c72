package com.syvarix.syvarix.utils

// The accessibility-service check some callers name AccessibilityChecker is ServiceChecker's.
typealias AccessibilityChecker = ServiceChecker
