/*
 * Builds call message text from the card's company and phone, using the constructor's context
 * rather than the argument passed to apply.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import android.os.Build
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import io.reactivex.functions.Function

class CallContentBuilder(private val context: Context?, private val card: BusinessCard) : Function<Context, String?> {
    override fun apply(it: Context): String? {
        // API 22 and above use call_template_content, and older versions use
        // call_template_content_v4; a null context yields null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            context?.getString(R.string.call_template_content, this.card.company, this.card.phone) else
            context?.getString(R.string.call_template_content_v4, this.card.company, this.card.phone)
    }
}
