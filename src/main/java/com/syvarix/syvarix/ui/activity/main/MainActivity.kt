package com.syvarix.syvarix.ui.activity.main

import android.app.AlertDialog
import android.view.View
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.jetbrains.anko.AlertDialogBuilder

class MainActivity {

    /**
     * One shared, stateless instance. It returns true when the list holds no patterns, including
     * when a filter removed them all.
     */
    class EmptyListChecker private constructor() : Function<List<SmsPattern>, Boolean> {

        override fun apply(smsPatternList: List<SmsPattern>): Boolean {
            return smsPatternList.isEmpty()
        }

        companion object {

            val instance = EmptyListChecker()
        }
    }

    class ActivePatternFilter private constructor() : Function<List<SmsPattern>, List<SmsPattern>> {

        override fun apply(smsPatternList: List<SmsPattern>): List<SmsPattern> {
            // Keeps only default patterns whose category equals the SMS type value. Both filters
            // keep the input order, and an empty input gives an empty list.
            val filteredListByDefault = smsPatternList.filter { it.isDefaultPattern }
            val filteredListByType = filteredListByDefault.filter { it.category == PatternUtil.PatternType.SMS_TYPE.value }
            return filteredListByType
        }

        companion object {

            val instance = ActivePatternFilter()
        }
    }

    class StackTraceLogger private constructor() : Consumer<Throwable> {

        override fun accept(t: Throwable?) {
            // A null throwable is ignored.
            t?.printStackTrace()
        }

        companion object {

            val instance = StackTraceLogger()
        }
    }

    class DialogDismissListener(private val alertDialog: AlertDialog?) : View.OnClickListener {

        override fun onClick(v: View?) {
            // Does nothing if the dialog reference is null.
            alertDialog?.dismiss()
        }
    }

    class BuilderDismissListener(private val alertDialog: AlertDialogBuilder) : View.OnClickListener {

        override fun onClick(v: View?) {
            alertDialog.dismiss()
        }
    }

    class ShowUpdateProfile(private val activity: MainActivity) : (AlertDialogBuilder) -> Unit {
        override fun invoke(alertBuilder: AlertDialogBuilder)
{
            alertBuilder.message(activity.getString(R.string.first_gen_pattern_dialog_from_category))
            alertBuilder.positiveButton(activity.getString(R.string.pattern_first_gen_showcase_title)) {
                    // Opens the profile screen first, then closes this dialog.
                    activity.showFragment(ProfileFragment.newInstance(activity),
                            ProfileFragment.tag(), false)

                dismiss()
            }
            // A back press or an outside tap closes the dialog without opening the profile.
            alertBuilder.cancellable(true)
            alertBuilder.show()
        }
    }
}
