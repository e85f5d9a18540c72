/*
 * Immutable tariff record. tariff and tariffTime return sTarif and sTarifTime unchanged.
 */
package com.syvarix.syvarix.ui.fragment.billing

class Tariff(val sTarif: String, val sTarifTime: String, val term: Int, val cost: Int) {
    val tariff: String get() = sTarif
    val tariffTime: String get() = sTarifTime
}
