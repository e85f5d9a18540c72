/*
 * Success handler that writes the server's JSON response to the debug log under the fragment's
 * TAG; a null response shows as null.
 */
package com.syvarix.syvarix.ui.fragment.patterns

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Consumer
import org.json.JSONObject

class TemplatesLogConsumer : Consumer<JSONObject> {
    override fun accept(json: JSONObject?) {
        AppLog.logger.debug(EditPatternFragment.TAG, " - RetrofitFactory.instance().createTemplates = $json - ")
    }

    companion object {
        val instance = TemplatesLogConsumer()
    }
}
