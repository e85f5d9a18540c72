/*
 * Handles bottom-navigation taps in MainActivity. Four items swap in their fragments through
 * activity.showFragment. The menu item opens the start drawer, hides the keyboard and refreshes
 * the presenter. When ConfigUtil reports that an update is required, the menu item also builds an
 * alert whose message is the configured domain with clickable links, and whose button dismisses it
 * and opens MainActivity's update dialog. The builder is stored on activity.dialogBuilder so that
 * repeated taps do not stack a second dialog while the first is showing.
 */
package com.syvarix.syvarix.ui.activity.main

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.MenuItem
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.CashBack.CashBackStartFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.AutoReplysMsgFragmentSt3
import com.syvarix.syvarix.ui.fragment.fastsend.MessageFastSend
import com.syvarix.syvarix.ui.fragment.journal.JournalFragment
import com.syvarix.syvarix.utils.ConfigUtil
import org.jetbrains.anko.AlertDialogBuilder

class MainNavigationListener(
    private val activity: MainActivity
) : BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Обработчик нажатия на иконки меню
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Each fragment branch passes false as the third showFragment argument. An item id
        // matching no branch does nothing but still returns true.
        when (item.itemId) {
            R.id.botItemHistory -> activity.showFragment(
                CashBackStartFragment.newInstance(activity), CashBackStartFragment.tag, false
            )
            R.id.botItemWhatVib -> activity.showFragment(
                MessageFastSend.newInstance(activity), MessageFastSend.TAG, false
            )
            R.id.botItemCallBack -> AutoReplysMsgFragmentSt3.newInstance(activity).also {
                activity.showFragment(it, AutoReplysMsgFragmentSt3.getFragmentTag(), false)
            }
            R.id.botItemJournal -> activity.showFragment(JournalFragment.newInstance(activity),
                JournalFragment.getLogTag(), false)
            R.id.botItemMenu -> {
                (activity.findCachedViewById(R.id.drawerLayout) as DrawerLayout).openDrawer(GravityCompat.START)
                //при нажатии в меню, скрываем ками клавиатуру
                activity.hideKeyboard()
                //событие смены экрана
                activity.refreshPresenter()

                // This check runs on every menu tap, so the prompt returns each time the drawer
                // opens while an update is still required and no prompt is showing.
                if (ConfigUtil.getInstanceLazy().isUpdateRequired()) {
                    var sUrlUpdate = ""
                    // The != true comparison treats a missing builder or dialog as not showing, so
                    // the alert is built in that case too.
                    if (activity.dialogBuilder?.dialog?.isShowing != true) {
                        val view = AlertDialogBuilder(activity).also {
                            val title = activity.getString(R.string.new_update_isreleased)
                            it.title(title)

                            // A missing baseConfig or domain gives an empty message instead of
                            // failing.
                            val text = PrefHelper.getInstance().baseConfig?.domain ?: ""
                            val sbUrl = PrefHelper.getInstance().baseConfig?.fullUrl ?: ""
                            sUrlUpdate = sbUrl

                            // Linkify.ALL turns web addresses, emails and phone numbers in the
                            // domain text into link spans.
                            val spannable = SpannableString(text)
                            Linkify.addLinks(spannable, Linkify.ALL)
                            it.message(spannable)

                            val label = activity.getString(R.string.update_app)

                            // dismiss() closes this alert before MainActivity's update dialog is
                            // shown.
                            it.positiveButton(label) {
                                dismiss()
                                MainActivity.showUpdateDialogFor(activity)
                            }

                            it.cancellable(true)

                            it.dialog?.findViewById<TextView>(android.R.id.message)?.apply {
                                movementMethod = LinkMovementMethod.getInstance()
                            }

                        }
                        // Stored before show, so that the isShowing check above sees this dialog
                        // on the next menu tap.
                        activity.dialogBuilder = view
                        view.show()
                        // After show, the dialog and its message view exist, so LinkMovementMethod
                        // lets the link spans respond to taps.
                        view.dialog?.findViewById<TextView>(android.R.id.message)?.movementMethod =
                            LinkMovementMethod.getInstance()
                    }

                }

            }
        }

        // Returning true marks the tapped item as selected in the bottom navigation view.
        return true
    }

}
