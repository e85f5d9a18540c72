/*
 * Hosts the main screen. onCreate wires a side menu list and a bottom navigation bar to a
 * MainPresenter and starts a BillingProcessor with this activity as its handler. On a fresh start
 * it opens the screen named by the launch intent's target extra. The interface overrides let other
 * code swap fragments into one container and set the toolbar, tab and progress state. Billing
 * callbacks hand the processor to BillingChecker, and nested classes supply reusable RxJava
 * functions and dialog listeners.
 */
package com.syvarix.syvarix.ui.activity.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.MessagesDefaultFragment.AboutMessagesContact.messagelist.MessageListFragment
import com.syvarix.syvarix.ui.fragment.billing.BillingChecker
import com.syvarix.syvarix.ui.fragment.chat.ChatFragment
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.model.SmsPattern
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import com.syvarix.syvarix.utils.PatternUtil
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class MainActivity : AppCompatActivity(), MainActivity2, MainNavigator, BillingProcessor.IBillingHandler {

    /**
     * Built in onCreate before the menu adapter, which is constructed with it.
     */
    private lateinit var presenter: MainPresenter
    lateinit var menuAdapter: MainMenuAdapter
    /**
     * Set in onCreate, released in onDestroy, and handed out as a nullable reference.
     */
    private var processor: BillingProcessor? = null
    /** The update prompt of the menu tab; MainNavigationListener keeps it here to avoid duplicates. */
    var dialogBuilder: AlertDialogBuilder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        presenter = MainPresenter(this)
        menuAdapter = MainMenuAdapter(presenter)
        findViewById<RecyclerView>(R.id.menuRecyclerView)!!.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = menuAdapter
        }
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
        BottomNavigationHelper().disableShiftMode(bottomNavigation)
        (bottomNavigation.layoutParams as CoordinatorLayout.LayoutParams).behavior = BottomHelperBehavior()
        bottomNavigation.setOnNavigationItemSelectedListener(MainNavigationListener(this))
        // initialize() starts the connection; readiness and errors arrive later through
        // onBillingInitialized and onBillingError.
        processor = BillingProcessor(this, null, this).also { it.initialize() }
        // Skipped on recreation, since the fragment manager restores the previous fragments and
        // opening the target again would replace them.
        if (savedInstanceState == null) openTarget(intent.getStringExtra(NotificationUtil.targetExtra))
    }

    override fun onDestroy() {
        processor?.release()
        super.onDestroy()
    }

    /** The "target" extra of StartActivity (a notification's screen); without one the journal opens. */
    private fun openTarget(target: String?) {
        // Only the chat-messages target is shown directly as a fragment, kept off the back stack;
        // all others become a menu type for the presenter.
        if (target == NotificationUtil.TARGET_OPEN_CHAT_MSGS) {
            showFragment(MessageListFragment.newInstance(this), MessageListFragment.getTag(), false)
            return
        }
        // For example TARGET_BILLING becomes billingType, while an unrecognised string falls to
        // journalType like null does.
        presenter.navigateToMenuItem(when (target) {
            NotificationUtil.TARGET_PATTERN -> MainMenuAdapter.patternsType
            NotificationUtil.TARGET_SETTINGS -> MainMenuAdapter.settingsType
            NotificationUtil.TARGET_HISTORY -> MainMenuAdapter.historyType
            NotificationUtil.TARGET_BILLING -> MainMenuAdapter.billingType
            NotificationUtil.TARGET_PUSH_CALL -> MainMenuAdapter.pushCallType
            NotificationUtil.targetChat -> MainMenuAdapter.problemType
            else -> MainMenuAdapter.journalType
        })
    }

    fun closeDrawer() {
        findViewById<DrawerLayout>(R.id.drawerLayout)?.closeDrawer(GravityCompat.START)
    }

    fun findCachedViewById(id: Int): View? = findViewById(id)

    fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the decor view's token so the keyboard can still be hidden when no view
        // has focus.
        imm.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
    }

    fun refreshPresenter() = presenter.refresh()

    fun resetToolbar() {
        findViewById<ImageButton>(R.id.rightButton)?.visibility = View.GONE
    }

    /**
     * Sets the title from the string resource and hides the right button, clearing its listener so
     * a previous screen's handler cannot fire. It then wires a back arrow to onBackPressed or
     * removes the navigation icon.
     */
    override fun createToolbar(iRootId: Int, bBack: Boolean): Toolbar {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.findViewById<TextView>(R.id.toolbar_title)?.setText(iRootId)
        toolbar.findViewById<ImageButton>(R.id.rightButton)?.apply {
            visibility = View.GONE
            setOnClickListener(null)
        }
        if (bBack) {
            toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            toolbar.setNavigationOnClickListener { onBackPressed() }
        } else {
            toolbar.navigationIcon = null
        }
        return toolbar
    }

    override fun setToolbarTitle(titleRes: Int, back: Boolean) {
        createToolbar(titleRes, back)
    }

    override fun clearState() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the fragment that
        // was shown without being added to the stack.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** From the menu the support chat opens; from the chat itself support is written to in WhatsApp. */
    override fun openProblem(bMain: Boolean) {
        if (bMain) {
            // Added to the back stack, so Back returns to the screen that opened the chat.
            showFragment(ChatFragment.newInstance(this), ChatFragment.tag, true)
        } else {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://api.whatsapp.com/send?phone=${PrefHelper.instance.mainSupportNumber}")))
        }
    }

    override fun setTabPosition(iPosition: Int) {
        menuAdapter.selectItem(iPosition)
    }

    override fun setPage(iPosition: Int) {
        // iPosition indexes the bottom bar's menu, and getItem throws for a position outside it;
        // setTabPosition moves the side menu's selection instead.
        findViewById<BottomNavigationView>(R.id.bottomNavigation)?.menu?.getItem(iPosition)?.isChecked = true
    }

    override fun setLoading(bShow: Boolean) {
        findViewById<ProgressBar>(R.id.mainProgressBar)?.visibility = if (bShow) View.VISIBLE else View.GONE
    }

    override fun getBillingProcessor(): BillingProcessor? = processor

    override fun setTitle(sTitle: String?) {
        findViewById<TextView>(R.id.toolbar_title)?.text = sTitle
    }

    override fun hideProgress() = setLoading(false)

    override fun showMessage(sMessage: String) {
        toast(sMessage)
    }

    override fun showFragment(xFragment: Fragment, sTag: String, bAddToBackStack: Boolean) {
        // replace drops whatever fragment holds fragment_container; with bAddToBackStack the
        // change is recorded under sTag so Back restores the previous fragment.
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.fragment_container, xFragment, sTag)
        if (bAddToBackStack) transaction.addToBackStack(sTag)
        // Allows the commit after onSaveInstanceState, at the cost of losing the change if the
        // state is later restored.
        transaction.commitAllowingStateLoss()
    }

    override fun onPurchaseDialogClosed() {
    }

    // The billing stand-in answers unpaid: purchases end in onBillingError, and the licence
    // check runs on the purchases it reports (none).
    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // A new checker is built per callback from the current processor; details may be null.
        BillingChecker(processor).processLicense(details)
    }

    override fun onPurchaseHistoryRestored() {
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // The same dialog is shown for every failure; neither errorCode nor error reaches it.
        alert(BillingErrorDialogBuilder).show()
    }

    override fun onBillingInitialized() {
        BillingChecker(processor).refreshPurchases()
    }

    private fun showUpdateDialog() {
        // Opens this package's store page with an ACTION_VIEW intent; no dialog is built.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }

    companion object {
        fun showUpdateDialogFor(activity: MainActivity) = activity.showUpdateDialog()
    }

    /**
     * RxJava function mapping a pattern list to true when it is empty; only the shared instance
     * exists.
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
            // Keeps patterns that are both default and SMS-category, in order; of [default SMS,
            // default other, non-default SMS] only the first stays.
            val filteredListByDefault = smsPatternList.filter { it.isDefaultPattern }
            val filteredListByType = filteredListByDefault.filter { it.category == PatternUtil.PatternType.SMS_TYPE }
            return filteredListByType
        }

        companion object {

            val instance = ActivePatternFilter()
        }
    }

    class StackTraceLogger private constructor() : Consumer<Throwable> {

        /**
         * Prints the stack trace and ignores a null throwable.
         */
        override fun accept(t: Throwable?) {
            t?.printStackTrace()
        }

        companion object {

            val instance = StackTraceLogger()
        }
    }

    /**
     * Dismisses the dialog it was built with; when that dialog is null the click does nothing.
     */
    class DialogDismissListener(private val alertDialog: AlertDialog?) : View.OnClickListener {

        override fun onClick(v: View?) {
            alertDialog?.dismiss()
        }
    }

    class BuilderDismissListener(private val alertDialog: AlertDialogBuilder) : View.OnClickListener {

        override fun onClick(v: View?) {
            alertDialog.dismiss()
        }
    }

    /**
     * Anko alert builder block that sets the message and one positive button, makes the dialog
     * cancellable and shows it itself. The button swaps in the profile screen without using the
     * back stack, then closes the dialog.
     */
    class ShowUpdateProfile(private val activity: MainActivity) : (AlertDialogBuilder) -> Unit {
        override fun invoke(alertBuilder: AlertDialogBuilder)
{
            alertBuilder.message(activity.getString(R.string.first_gen_pattern_dialog_from_category))
            alertBuilder.positiveButton(activity.getString(R.string.pattern_first_gen_showcase_title)) {
                    activity.showFragment(ProfileFragment.newInstance(activity),
                            ProfileFragment.getTag(), false)

                dismiss()
            }
            alertBuilder.cancellable(true)
            alertBuilder.show()
        }
    }
}
