/*
 * Defines the integer codes for multi-level auto-reply actions and modes, plus display labels that
 * go with them. getVariantTypes() pairs by index with getReportLabels(), and getModeTypes() pairs
 * by index with getReplyLabels(), so each pair must keep the same order and length. Codes from the
 * two sets overlap (1 and 2 appear in both), so a stored value only has meaning together with the
 * set it came from.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.content.Context
import com.syvarix.syvarix.R

class MultiReplyOptions (private val context: Context?) {

    fun getVariantTypes() = arrayListOf(typeNothing, typeReport, typeReportSend)

    /**
     * Position i here labels getVariantTypes()[i]: 0, 3 and 4. When context is null the fixed
     * fallback text is used instead of string resources.
     */
    fun getReportLabels(): ArrayList<String> {
        val varNothing = context?.getString(R.string.nothing)?: "Ничего"
        val varReport = context?.getString(R.string.add_to_report)?: "Добавить в Отчет"
        val varReportSend = context?.getString(R.string.add_to_report_and_send)?:"Добавить и Отправить отчет"
        return arrayListOf(varNothing,varReport,varReportSend)
    }

    /**
     * Position i here labels getModeTypes()[i]: 0, 1 and 2, with the same null-context fallback as
     * getReportLabels().
     */
    fun getReplyLabels(): ArrayList<String> {
        val varNothing = context?.getString(R.string.nothing)?: "Ничего"
        val varNoAnswer = context?.getString(R.string.reply_no_answer)?: "Не отвечать"
        val varWaitVariants = context?.getString(R.string.reply_clear_wait_variants)?: "Сбросить варианты"
        return arrayListOf(varNothing,varNoAnswer,varWaitVariants)
    }

    fun getModeTypes() = arrayListOf(modeNothing, modeAnswer, modeWait)

    companion object {

        val typeReport = 3
        val typeReportSend = 4

        val maxVariants = 2
        val maxLength = 150

        val typeNothing = 0
        val typeAnswer = 1
        val typeLimit = 5
        val typeWait = 2

        val modeNothing = 0
        val modeAnswer = 1
        val modeWait = 2
        val modeClear = 6
        val modeSkip = 7
        val modeReset = 8
        val modeFinish = 9
        // Shares the value 8 with modeReset, so a stored 8 reads the same under either name.
        val typeReset = modeReset

        fun defaultMultiLevelAction() = typeNothing
        @JvmName("modeNothingOf")
        fun getModeNothing() = modeNothing
        @JvmName("modeWaitOf")
        fun getModeWait() = modeWait
        @JvmName("modeAnswerOf")
        fun getModeAnswer() = modeAnswer
        // Returns typeLimit, 5, which is not in either list returned by getVariantTypes() or
        // getModeTypes().
        fun getModeLimitReached() = typeLimit
    }

    object Actions {
        fun getTypeNothing() = typeNothing
    }

    // what is done when the client gave too many wrong variants
    object MaxNoCorAct {
        const val END_REPLY = 0
    }
}
