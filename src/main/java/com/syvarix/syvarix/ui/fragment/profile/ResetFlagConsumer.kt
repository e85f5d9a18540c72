package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.local.PrefHelper
import e.a.a.d.d_2

/**
 * Ignores the string argument and only clears the profile-edit flag that the edit listeners check
 * before showing the edit hint.
 */
object ResetFlagConsumer : d_2 {

    override fun a(s: String?) {
        PrefHelper.getInstance().profileEditStart = false
    }
}
