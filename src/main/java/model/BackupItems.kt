package model

/** A template as the data backup holds it. */
typealias PatternItem = com.syvarix.syvarix.model.SmsPattern

/** One preference of the settings screens in the data backup: its key, value type and value as text. */
class SettingsItem(val key: String, val type: String, val value: String)
