package com.syvarix.syvarix.ui.activity.main

import android.content.Intent
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.PhoneRecord
import com.syvarix.syvarix.ui.fragment.CashBack.CashBackStartFragment
import com.syvarix.syvarix.ui.fragment.SettingsFragment
import com.syvarix.syvarix.ui.fragment.about.AboutFragment
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.AutoReplysMsgFragmentSt3
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import com.syvarix.syvarix.ui.fragment.calls.PushCallFragment
import com.syvarix.syvarix.ui.fragment.fastsend.MessageFastSend
import com.syvarix.syvarix.ui.fragment.help.HelpFragment
import com.syvarix.syvarix.ui.fragment.history.HistoryFragment
import com.syvarix.syvarix.ui.fragment.journal.JournalFragment
import com.syvarix.syvarix.ui.fragment.patterns.PatternSelectionFragment
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import io.realm.Realm

/**
 * Drives the drawer of MainActivity: each menu item opens its screen, and refresh updates the
 * call-back request badge.
 */
class MainPresenter(private val view: MainActivity) {

    fun navigateToMenuItem(type: Int) {
        view.closeDrawer()
        when (type) {
            MainMenuAdapter.journalType -> open(JournalFragment.newInstance(view))
            MainMenuAdapter.cashbackType -> open(CashBackStartFragment.newInstance(view))
            MainMenuAdapter.pushCallType -> open(PushCallFragment.newInstance(view))
            MainMenuAdapter.autoreplyType -> open(AutoReplysMsgFragmentSt3.newInstance(view))
            MainMenuAdapter.profileType -> open(ProfileFragment.newInstance(view))
            MainMenuAdapter.historyType -> open(HistoryFragment.newInstance(view))
            MainMenuAdapter.patternsType -> open(PatternSelectionFragment.newInstance(view))
            MainMenuAdapter.billingType -> open(BillingFragment.newInstance(view))
            MainMenuAdapter.settingsType -> open(SettingsFragment.newInstance(view))
            MainMenuAdapter.problemType -> view.openProblem(true)
            MainMenuAdapter.helpType -> open(HelpFragment.newInstance(view))
            MainMenuAdapter.aboutType -> open(AboutFragment.newInstance(view))
            MainMenuAdapter.callerSmserType -> open(MessageFastSend.newInstance(view))
            MainMenuAdapter.shareType -> view.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${view.packageName}"),
                    view.getString(R.string.share)))
        }
    }

    private fun open(fragment: Fragment) = view.showFragment(fragment, fragment.javaClass.simpleName, false)

    /** The badge of the call-back requests item shows how many of them are still unread. */
    fun refresh() {
        val count = Realm.getDefaultInstance().use { it.where(PhoneRecord::class.java).equalTo("read", false).count() }
        view.menuAdapter.updateBadge(MainMenuAdapter.pushCallType, count > 0, count.toString())
    }
}
