/*
 * Fills an alert builder with the new-feature title and message, plus a button that shows
 * ProfileFragment in the activity.
 */
package com.syvarix.syvarix.ui.activity.main

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import org.jetbrains.anko.AlertDialogBuilder

class NewFeatureDialogBuilder(private val activity: MainActivity) : Function1<AlertDialogBuilder, Unit> {
    override fun invoke(builder: AlertDialogBuilder) {
        builder.run {
            title(activity.getString(R.string.main_new_feature_title))
            message(activity.getString(R.string.main_new_profile_web_unlock_text))
            positiveButton(activity.getString(R.string.main_new_profile_web_click_text)) {
                activity.showFragment(
                    ProfileFragment.newInstance(activity), ProfileFragment.getTag(), false
                )
            }
            // Back presses and outside taps do not close it, and the positive button is the only
            // exit set here.
            cancellable(false)
        }
    }
}
