/*
 * Saves the spinner's selected entry as a string preference, using the item at that position in
 * the list passed to the constructor.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng

import android.view.View
import android.widget.AdapterView
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AppLog

class AutoReplySpinnerListener(private val list: ArrayList<Any>) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

        // position indexes the constructor list, so that list must follow the spinner adapter's
        // order; an index past its end throws IndexOutOfBoundsException.
        val strData = list[position].toString()
        PrefHelper.getInstance().setStringValue(PrefHelper.Key.KEY_AUTOREPLY_WA_LISTEN, strData)
        AppLog.logger.e("AutoReplySettingsFrg", " SPINNER SELECTED ")
    }

    /**
     * Only logs, so the preference keeps whatever value was saved last.
     */
    override fun onNothingSelected(arg0: AdapterView<*>) {
        AppLog.logger.e("AutoReplySettingsFrg", " SPINNER onNothingSelected ")
    }
}
