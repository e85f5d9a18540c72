/*
 * Intro-overlay listener that sets the profile-edit-start preference to false on a user tap, so
 * edit listeners that check the preference stop showing the hint.
 */
package com.syvarix.syvarix.ui.fragment.profile

import com.syvarix.syvarix.model.local.PrefHelper
import co.mobiwise.materialintro.animation.MaterialIntroListener

object ResetFlagConsumer : MaterialIntroListener {

    override fun onUserClicked(s: String?) {
        PrefHelper.getInstance().profileEditStart = false
    }
}
