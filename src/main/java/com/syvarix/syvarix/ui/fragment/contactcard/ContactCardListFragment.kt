/*
 * Shows the user's contact cards in an expandable list and checks, when the view is built, the
 * permissions, accessibility service and premium state the screen relies on. ContactCardLoader
 * fetches cards and calls back through ContactCardListView (showContactCards or showEmptyList);
 * the adapter reports taps and expand or collapse changes through ContactCardListener. A header
 * toggle switches between known and unknown numbers and reloads. Events from elsewhere arrive on
 * the companion's shared eventSubject, which this fragment subscribes to in setupViews and
 * releases in onDestroyView. Permission requests route back through onRequestPermissionsResult by
 * request code, which re-runs checkVcfPermissions to generate the VCF file once everything is
 * granted.
 */
package com.syvarix.syvarix.ui.fragment.contactcard

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.ContactCardFilter
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.receiver.AccessibilityController
import com.syvarix.syvarix.model.receiver.WhatsappAccessibilityService
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainNavigator
import com.syvarix.syvarix.ui.fragment.billing.BillingFragment
import com.syvarix.syvarix.ui.fragment.profile.ProfileFragment
import com.syvarix.syvarix.utils.AccessibilityState
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppSession
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.Logger
import com.syvarix.syvarix.utils.PermissionChecker
import com.syvarix.syvarix.utils.ServiceChecker
import com.syvarix.syvarix.utils.VcfGenerator
import com.syvarix.syvarix.utils.VcfSource
import contact.ContactCard
import dialog.DialogHandle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import message.Message
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import java.util.concurrent.TimeUnit

/**
 * Fragment hosted inside a MainNavigator activity. Several alert builders cast context to
 * MainActivity, so the host must be that activity for those dialogs to open.
 */
class ContactCardListFragment : Fragment(), ContactCardListView {

    /**
     * Request codes keep results apart in onRequestPermissionsResult: CONTACTS_REQUEST_CODE goes
     * to the contacts branch and STORAGE_REQUEST_CODE to the storage branch.
     */
    val CONTACTS_REQUEST_CODE = 4564
    val STORAGE_REQUEST_CODE = 4566
    private lateinit var viewModel : ContactCardViewModel
    private var loader: ContactCardLoader? = null
    private var adapter: ContactCardAdapter? = null
    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    /**
     * True lists known numbers, false lists unknown ones. It is read from PrefHelper at view setup
     * and flipped only in memory by the header button.
     */
    private var showKnownNumbers: Boolean = false
    /**
     * Holds at most one progress dialog: the event handler dismisses the previous one before
     * storing a new one.
     */
    private var progressDialog: ProgressDialog? = null
    private var dialogHandle: DialogHandle? = null

    /**
     * Kept so onPause can dismiss them and checkContactsPermission can avoid stacking a second
     * alert over the VCF one.
     */
    private var vcardPermDialog: AlertDialogBuilder? = null
    private var reqPermRwDialog: AlertDialogBuilder? = null
    private var accessibilityDialog: AlertDialog? = null
    var mainNavigator: MainNavigator? = null
        private set
    /**
     * Set only in onRequestPermissionsResult after a recorded denial. requestPermission and
     * showRwContactAlert read it to choose between asking again and opening the app settings
     * screen.
     */
    var userDeniedStorage: Boolean = false
        private set
    var userDeniedContacts: Boolean = false
        private set
    /**
     * Adapter positions of expanded items, starting as [0] so the first item opens on load.
     * showContactCards re-expands every entry after a data replace.
     */
    private var selectedPositions = mutableListOf(0)
    /**
     * Collects the eventSubject subscription; cleared in onDestroyView so a later onCreateView can
     * subscribe again.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NewInstanceFactory.create builds a new instance directly instead of going through a
        // ViewModelStore, so this view model is not kept across fragment recreation.
        viewModel = ViewModelProvider.NewInstanceFactory().create(ContactCardViewModel::class.java)
        // Null when the host activity does not implement MainNavigator; every later navigator call
        // uses ?., so the filter and header button are then skipped.
        mainNavigator = activity as? MainNavigator
    }

    /**
     * Runs after onCreateView, so it re-reads the preference that setupViews already loaded. This
     * keeps the field in line with the stored value rather than with any toggling done before.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showKnownNumbers =  PrefHelper.instance().isShowKnownNumbers()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.P){
            inflater.inflate(R.layout.contact_card_list_fragment, container, false)
        }else{
            inflater.inflate(R.layout.contact_card_list_fragment, container, false)
        }

        setupViews()

        return rootView
    }



    /**
     * Wires the adapter and list, starts the first load, adds the header toggle, subscribes to
     * eventSubject and then runs the permission, accessibility and premium checks. Must run after
     * rootView is inflated because every findViewById goes through it.
     */
    private fun setupViews() {

        // Starts with an empty list; showContactCards fills it once the loader reports back.
        adapter = ContactCardAdapter(ArrayList(), object : ContactCardListener {
            override fun onCardClicked(contactCard: ContactCard, adapterPosition: Int) {

                // Every current child fragment is cast to BottomContactCardList and closed, so
                // only one card sheet is open at a time.
                val fr = childFragmentManager.fragments

                fr.forEach {

                    (it as BottomContactCardList)
                            .dismissSheet()


                }


                // The sheet receives the tapped card and its adapter position, which it can pass
                // back through the companion's send*Event helpers.
                BottomContactCardList
                        .newInstance(contactCard, adapterPosition)
                        .show(childFragmentManager)


            }
            override fun onItemRemoved(position: Int) {
                // selectedPositions holds Int values, so this overload removes the matching value,
                // not the element at that index. Example: [0, 3] with position 3 becomes [0].
                selectedPositions.remove(position)

            }

            override fun onItemAdded(position: Int) {
                selectedPositions.add(position)


            }
        })

        val emptyView: TextView? = rootView?.findViewById(R.id.contact_card_list_empty)
        emptyView?.visibility = View.GONE

        recyclerView = rootView?.findViewById(R.id.rcclv_contact_card_list)
        recyclerView?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView?.adapter = adapter

        // Load data
        val newLoader = ContactCardLoader(this)
        loader = newLoader
        showKnownNumbers = PrefHelper.instance().isShowKnownNumbers()
        // context!! throws if the fragment is not attached; the loader answers through
        // showContactCards or showEmptyList on this fragment.
        newLoader.load(showKnownNumbers, context!!)

        mainNavigator?.setFilter(ContactCardFilter.defaultFilter())
        showKnownNumbers = PrefHelper.instance().isShowKnownNumbers()

        // Adds a header button through the navigator and takes its ImageButton. Selected state is
        // the inverse of showKnownNumbers, so a selected button means unknown numbers are shown.
        val btn = mainNavigator?.addHeaderButton(R.string.main_menu_journal, true)?.findViewById<ImageButton?>(R.id.rightButton)
        btn?.visibility = View.VISIBLE
        btn?.setImageResource(R.drawable.journal_contacts_set)
        btn?.isSelected = !showKnownNumbers


        // Flips the mode, clears the visible list before the reload and resets expanded positions
        // to [0], because positions from the old list do not apply to the new one.
        btn?.setOnClickListener {
            showKnownNumbers = !showKnownNumbers
            adapter?.replaceData(ArrayList())
            loader?.load(showKnownNumbers, context!!)
            selectedPositions.clear()
            selectedPositions.add(0)
            it.isSelected = !it.isSelected

            activity?.toast(if (showKnownNumbers) {
                getString(R.string.journal_show_know_numbers)
            } else {
                getString(R.string.journal_show_unknow_numbers)
            })

        }

        // Receives Triple(key, message, position) events sent to the shared subject by any
        // instance's code. Errors are printed, and an error ends this subscription.
        disposables.add(eventSubject
                .subscribe({
                    Logger.e(TAG,"---- create Default Notif in JournalFragment OnResume ----")
                    Logger.e("Test_perfomance"," - JournalFragment OnResume  - createDefaultNotification - CallLogUtil - getCallsCount - ")
                    when (it.first) {
                        // Waits 1500 ms, then on the main thread runs VcfGenerator.handleMessage
                        // on the event's message, refreshes the adapter and closes the dialog.
                        // message!! throws if the event has no message, and the error handler then
                        // dismisses the dialog.
                        PROGRESS_DIALOG_KEY -> {
                            val message = it.second
                            val pos = it.third
                            val sub = Observable.interval(1500, TimeUnit.MILLISECONDS)
                                    .take(1)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .map {
                                   VcfGenerator(context!!)
                                        .handleMessage(message!!)
                                    }
                                    .subscribe({ adapter?.notifyDataSetChanged()
                                        progressDialog?.dismiss()
                                    },{
                                        progressDialog?.dismiss()
                                        it?.printStackTrace()})
                            // Closes any earlier dialog before a new one replaces the reference.
                            progressDialog?.dismiss()
                            // Indeterminate and cancelable. Cancelling disposes the pending timer,
                            // so handleMessage is not run for a cancelled request.
                            progressDialog = ProgressDialog.show(context,
                                    getString(R.string.journal_fragment_pop_menu_title),
                                    getString(R.string.journal_fragment_pop_menu_description),
                                    true,
                                    true

                            ){

                                if (!sub.isDisposed) {
                                    sub.dispose()
                                }

                                it.dismiss()

                            }
                        }

                        // These keys come from the companion send helpers, but their branches here
                        // take no action.
                        BLOCK_NUMBER_KEY -> {

                        }

                        UNBLOCK_NUMBER_KEY -> {

                        }

                        CHANGE_TYPE_KEY -> {

                        }
                    }

                }, { it.printStackTrace() })

        )

        // Генерация Випкарт в папке приложения
        checkVcfPermissions(true)
        // Order matters: checkContactsPermission skips its alert while the VCF alert that
        // checkVcfPermissions may have opened is still showing.
        checkContactsPermission()
        checkAccessibilityService()
        checkPremiumPrompt()


    }

    /**
     * Replaces the adapter data with the loaded items and hides the empty label. Each remembered
     * position is re-expanded 200 ms later, giving the list time to lay out; with [0, 3], two
     * delayed expand calls are posted.
     */
    override fun showContactCards(mutableList: MutableList<ContactCardItem>) {
        val emptyView: TextView? = rootView?.findViewById(R.id.contact_card_list_empty)
        emptyView?.visibility = View.GONE
        adapter?.replaceData(mutableList)
        // Re-expand the previously expanded items once the list is laid out
        for (position in selectedPositions) {
            Handler().postDelayed({
                (recyclerView?.adapter as? BaseMultiItemQuickAdapter<*, *>)?.expand(position, true, true)
            }, 200)
        }
    }

    /**
     * Only shows the label; the adapter data is left as it was.
     */
    override fun showEmptyList() {
        val emptyView: TextView? = rootView?.findViewById(R.id.contact_card_list_empty)
        emptyView?.visibility = View.VISIBLE
    }

     /**
      * Generates the VCF file only when a patch is needed, no generation is recorded yet and the
      * "show on open" preference is still true. With all four permissions it generates and
      * returns. Otherwise needAlert decides whether to prompt: permission-result callbacks pass
      * false to retry silently.
      */
     fun checkVcfPermissions(needAlert: Boolean) {
        val prefDS = PrefHelper
        val bIsPatchNeed = prefDS.instance().isPatchNeed()
        val strFileVCardGeneratedOn = prefDS.instance().getString(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)
        val isShowSBennOnOpenActivity = prefDS.instance().getBoolean(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_VCARD)

        if (!bIsPatchNeed) return
        if (!strFileVCardGeneratedOn.isNullOrEmpty()) return
        if (!isShowSBennOnOpenActivity) return

        // Автогенерация VCF если есть все права
        val permChecker = PermissionChecker(context!!)
        val has_permRdContact = permChecker.hasReadContactsPermission()
        val has_permWrite = permChecker.hasWriteContactsPermission()
        val has_permRdPhState = permChecker.hasPhoneStatePermission()
        val has_permRdExternStorage = permChecker.hasStoragePermission()
        // generateVcf may return null, and then nothing is subscribed. On success the pair's
        // second value is shown as a long toast and the first is logged.
        if (has_permRdContact && has_permWrite && has_permRdPhState && has_permRdExternStorage) {
           VcfSource(context!!)
                .generateVcf()
                ?.subscribe(
                    { pair ->
                        context?.runOnUiThread { longToast(pair.second) }
                        Log.i(ProfileFragment.TAG," - Создание  VCF файла it = ${pair.first} - ")
                    },
                    {
                        ErrorReporter.report(ProfileFragment.TAG + "genVC", it)
                        Log.i(ProfileFragment.TAG," - ERROR Создание  VCF файла error.msg = ${it.message} - ")
                    })

            return
        }

        // Missing contacts access shows the VCF alert. Missing storage with phone state granted
        // requests storage directly. Missing both phone state and storage shows the alert. Phone
        // state missing with storage granted falls through with no prompt.
        if(needAlert){
            if(!has_permRdContact || !has_permWrite) {
                showVcardAlert()
            } else if(!has_permRdExternStorage && has_permRdPhState){
                requestPermission(userDeniedStorage, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST_CODE, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
            } else if(!has_permRdPhState && !has_permRdExternStorage){

                showVcardAlert()
            }
        }
    }

    // requestPermission function
    // @param: userDeniedBefore - bool that represents if the user has pressed "deny" before
    // @param: strPerm - a String that represents the permission to check
    // @param: reqCode - a int that represents the request code for asking permissions
    // @output: shows pop up for permission or opens the app settings
    private fun requestPermission(userDeniedBefore: Boolean, strPerm: String, reqCode: Int,
                                  permissionTextInstruction: String) {
        // show = false when user has pressed "deny" and denied before, true otherwise
        val show = shouldShowRequestPermissionRationale(strPerm)
        // granted = true when user has granted us permission, false otherwise
        val granted = ContextCompat.checkSelfPermission(context!!, strPerm) == android.content.pm.PackageManager.PERMISSION_GRANTED

        // if user denied our request before, send him different pop up
        if (userDeniedBefore) {
            // if user didn't set "Don't ask again" and didn't deny it before
            if (show || granted) {
                requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS,
                        android.Manifest.permission.WRITE_CONTACTS,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_PHONE_STATE), reqCode)
            } else {
                openAppSettings(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permissionTextInstruction, reqCode, true)
            }
        } else {
            requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS,
                    android.Manifest.permission.WRITE_CONTACTS,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_PHONE_STATE), reqCode)
        }
    }


    /**
     * Shows the read/write contacts alert when either contacts permission is missing and the user
     * has not turned that alert off with its checkbox.
     */
    fun checkContactsPermission(){
        // Don't stack this alert on top of the VCF permission alert
        if (vcardPermDialog?.dialog?.isShowing == true) {
            return
        }
        val permChecker = PermissionChecker(context!!)
        val has_permRdContact = permChecker.hasReadContactsPermission()
        if ((!permChecker.hasWriteContactsPermission() || !has_permRdContact)
                && PrefHelper.instance().getBoolean(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_RWCONTACT)) {
            showRwContactAlert()
        }
    }

    /**
     * Inflates the shared messenger_alert layout. Both buttons store the "don't show again"
     * checkbox into KEY_NEED_SHOW_IF_NOT_PERM_RWCONTACT before acting, so a checked box stops
     * checkContactsPermission from showing the alert again.
     */
    fun showRwContactAlert() {
        val view = (context as MainActivity)
                .layoutInflater.inflate(R.layout.messenger_alert, null, false)
        (view.findViewById<TextView>(R.id.messageText)).text = getString(R.string.alert_need_rw_contact_perm_for_contactcard)
        (view.findViewById<TextView>(R.id.titleText)).visibility = View.VISIBLE
        (view.findViewById<TextView>(R.id.titleText)).text = getString(R.string.permission_for_contact)
        reqPermRwDialog = AlertDialogBuilder(context as MainActivity)
                .apply {
                    customView(view)
                    negativeButton(R.string.get_premium_buy_later) {
                        if ((view.findViewById<CheckBox>(R.id.dontShowAgainCheckBox)).isChecked) {
                            PrefHelper.instance().putBoolean(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_RWCONTACT, false)
                        }
                        dismiss()
                    }
                    positiveButton(R.string.permission_allow) {
                        val isFrCheckBoxChecked = (view.findViewById<CheckBox>(R.id.dontShowAgainCheckBox)).isChecked
                        if (isFrCheckBoxChecked) {
                            PrefHelper.instance().putBoolean(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_RWCONTACT, false)
                        }
                        // Only for Android 6+
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val hasPermRdWrite= PermissionChecker(context!!)
                            val has_permRdContact = hasPermRdWrite.hasReadContactsPermission()
                            if (!hasPermRdWrite.hasWriteContactsPermission() || !has_permRdContact) {
                                val show = shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS)
                                val granted = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED

                                // if user denied our request before, send him different pop up
                                if (userDeniedContacts) {
                                    // if user didn't set "Don't ask again" and didn't deny it before
                                    if (show || granted) {
                                        requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS,
                                                android.Manifest.permission.WRITE_CONTACTS),
                                                CONTACTS_REQUEST_CODE)
                                    } else {
                                        openAppSettings(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                getString(R.string.snack_bar_text_permission_need_contacts_Toast_Instructions), CONTACTS_REQUEST_CODE, true)
                                    }
                                } else {
                                    requestPermissions(arrayOf(android.Manifest.permission.READ_CONTACTS,
                                            android.Manifest.permission.WRITE_CONTACTS),
                                            CONTACTS_REQUEST_CODE)
                                }
                            }
                        }
                        dismiss()
                    }
                }.show()
    }


    /**
     * VCF prompt: the positive button generates the file or asks for what is missing, and the
     * negative button only asks for the missing permissions. Either button stores the checkbox
     * into KEY_NEED_SHOW_IF_NOT_PERM_VCARD, which checkVcfPermissions reads as its third gate.
     */
    fun showVcardAlert() {
        val view = (context as MainActivity)
                .layoutInflater.inflate(R.layout.messenger_alert, null, false)
        (view.findViewById<TextView>(R.id.messageText)).text = getString(R.string.edit_pattern_needsend_vcard_isnotpossible_alert_text)
        (view.findViewById<TextView>(R.id.titleText)).visibility = View.VISIBLE
        (view.findViewById<TextView>(R.id.titleText)).text = getString(R.string.attention)
        vcardPermDialog = AlertDialogBuilder(context as MainActivity)
                .apply {
                    customView(view)
                    positiveButton(R.string.autoreply_gen_alert_btn_create) {
                        val isFrCheckBoxChecked = (view.findViewById<CheckBox>(R.id.dontShowAgainCheckBox)).isChecked
                        if (isFrCheckBoxChecked) {
                            PrefHelper.instance().putBoolean(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_VCARD, false)
                        }
                        // Only for Android 6+
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val patchPermChecker = PermissionChecker(context!!)
                            val has_permRdContact = patchPermChecker.hasReadContactsPermission()
                            val has_permWrite = patchPermChecker.hasWriteContactsPermission()
                            val has_permRdPhState = patchPermChecker.hasPhoneStatePermission()
                            val has_permWrExternStorage = patchPermChecker.hasStoragePermission()

                            // Generates immediately when all four are granted. Otherwise contacts
                            // are asked for first, and phone state or storage only once contacts
                            // are granted.
                            if (has_permRdContact && has_permWrite && has_permRdPhState && has_permWrExternStorage) {
                                VcfSource(context!!)
                                        .generateVcf()
                                        ?.subscribe(
                                                { pair ->
                                                    context?.runOnUiThread { toast(pair.second) }
                                                    Logger.e(TAG," - Создание  VCF файла it = ${pair.first} - ")
                                                },
                                                { Logger.e(TAG," - ERROR Создание  VCF файла error.msg = ${it.message} - ") })
                            } else if (!has_permRdContact || !has_permWrite || !has_permRdPhState || !has_permWrExternStorage) {
                                if (!has_permRdContact || !has_permWrite) {
                                    requestPermission(userDeniedContacts, android.Manifest.permission.WRITE_CONTACTS,
                                           CONTACTS_REQUEST_CODE, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                                } else if (!has_permWrExternStorage || !has_permRdPhState) {
                                    requestPermission(userDeniedStorage, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                           STORAGE_REQUEST_CODE, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                                }
                            }
                        } else {
                                VcfSource(context!!)
                                        .generateVcf()
                                        ?.subscribe(
                                                { pair ->
                                                    context?.runOnUiThread { toast(pair.second) }
                                                    Logger.e(TAG," - Создание  VCF файла it = ${pair.first} - ")
                                                },
                                                {
                                                    Logger.e(TAG," - ERROR Создание  VCF файла error.msg = ${it.message} - ")                                                })
                        }
                        dismiss()
                    }
                    negativeButton(R.string.permission_allow) {
                        if ((view.findViewById<CheckBox>(R.id.dontShowAgainCheckBox)).isChecked) {
                            PrefHelper.instance().putBoolean(PrefHelper.Key.KEY_NEED_SHOW_IF_NOT_PERM_VCARD, false)
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            val hasPerms = PermissionChecker(context!!)
                            val has_permRdContact = hasPerms.hasReadContactsPermission()
                            val has_permWrite = hasPerms.hasWriteContactsPermission()
                            val has_permRdPhState = hasPerms.hasPhoneStatePermission()
                            val has_permRdExternStorage = hasPerms.hasStoragePermission()

                            // Same order as the positive button: contacts first, then phone state
                            // or storage.
                            if (!has_permRdContact || !has_permWrite || !has_permRdPhState || !has_permRdExternStorage) {
                                // if user denied our request before, send him different pop up
                                if (!has_permRdContact || !has_permWrite) {
                                    requestPermission(userDeniedContacts, android.Manifest.permission.WRITE_CONTACTS, CONTACTS_REQUEST_CODE,
                                            getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                                } else if (!has_permRdPhState || !has_permRdExternStorage) {
                                    requestPermission(userDeniedStorage, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_REQUEST_CODE,
                                            getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions))
                                }
                            }
                        }
                        dismiss()
                    }
                }.show()
    }

    /**
     * Below API 28 the prompt appears only when AccessibilityState.isRequired() is true. From API
     * 28 it also appears when AccessibilityController reports active. In both cases it is shown
     * only if WhatsappAccessibilityService is not enabled.
     */
    fun checkAccessibilityService() {

        if (Build.VERSION.SDK_INT < 28) {

            if (!AccessibilityState.isRequired()) return

        } else {

            if (!(AccessibilityController.instance().isActive() || AccessibilityState.isRequired())) {
                return
            }
        }

        val accessibilityChecker = ServiceChecker()
        if (!accessibilityChecker.isServiceEnabled(context!!, WhatsappAccessibilityService::class.java)) {
            // The built-in text is used only when context is null, which makes the getString call
            // yield null.
            val title = context?.getString(R.string.need_on_accebility) ?: "Включите \"специальную возможность\""
            val message = context?.getString(R.string.instruction_for_get_number_accebility)
                    ?: "Для определения номера звонящего, \n" +
                    "типа звонка и возможности автоматической отправки сообщения через мессенджер, \n" +
                    "требуется включить \"Специальную возможность\"\n\n" +
                    "КАК ВКЛЮЧИТЬ:\n" +
                    "✅ Нажмите ниже \"включить\". Если откроется окно настроек, смотрите пункт ниже. Если окно настроек не появится, откройте настройки телефона - \"другие, прочие настройки\" или Спец. возможность. \n" +
                    "✅ Найдите раздел \"Установленные службы\" / \"Звонок-Инфо\"\n" +
                    "✅ Включите спец. возможность\n" +
                    "✔ Готово!"

            // Not cancelable, so only its buttons close it. The positive button opens system
            // accessibility settings.
            accessibilityDialog = AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(context?.getString(R.string.decline)) { di, _ -> di.dismiss() }
                    .setPositiveButton(context?.getString(R.string.prosto_on)) { di, _ ->
                        di.dismiss()
                        openAccessibilitySettings()
                    }.create()
            accessibilityDialog?.show()
        }
    }

    /**
     * Counts screen openings for non-premium users with a patch pending; every third opening shows
     * a purchase prompt and the count restarts. A missing config skips it entirely.
     */
    private fun checkPremiumPrompt() {
        val prefDS = PrefHelper
        if (!prefDS.instance().isPatchNeed()) {
            return
        }
        val cofig = ConfigUtil.instance().getConfig()

        if (cofig == null || cofig.isPremium()) {
            return
        }

        // The count is stored as a string. Example: stored "2" becomes 3, reaches the threshold,
        // is reset to "0" and the alert shows. A value that is not a decimal integer makes
        // Integer.valueOf throw.
        val token = prefDS.instance().getOpenJournalCount()

        val newToken = Integer.valueOf(token) + 1
        prefDS.instance().setOpenJournalCount("$newToken")

        if (newToken >= 3) {

            prefDS.instance().putString(PrefHelper.Key.KEY_COUNT_OPENJRNL, "0")
            prefDS.instance().setOpenJournalCount("0")
            activity?.alert {
                // The purchase description, when present, is placed into the alert text; otherwise
                // an empty string is used.
                val body = if (cofig.getPurchaseInfo() != null) {
                    StringBuilder().append(
                            if (cofig.getPurchaseInfo()!!.getDescription() != null) {
                                getString(R.string.alert_new_body_needpremium, cofig.getPurchaseInfo()?.getDescription())
                            } else {
                                getString(R.string.alert_new_body_needpremium, "")
                            }
                    ).toString()
                } else {
                    getString(R.string.alert_new_body_needpremium, "")
                }

                val defaultTitle = getString(R.string.fragment_billing_free_title)
                val licenseCount = AppSession.licenseCount()
                // Uses the licence count in the title. defaultTitle is used only when context is
                // null.
                val countTitle = context?.getString(R.string.count_license_has_buy_premium, licenseCount)
                title(countTitle ?: defaultTitle)
                message(body)

                // Opens a tariff page in a browser, with the link chosen by PrefHelper's region
                // flag.
                negativeButton(R.string.billing_open_differen_tarif) {
                    dismiss()
                    val intent = Intent(Intent.ACTION_VIEW)
                    if (PrefHelper.instance().isRussianRegion()) {
                        intent.data = Uri.parse(getString(R.string.url_different_tariff))
                    } else {
                        intent.data = Uri.parse(getString(R.string.url_different_tariff_kz))
                    }
                    startActivity(intent)
                }

                positiveButton(R.string.prosto_buy) {
                    dismiss()
                    mainNavigator?.openFragment(BillingFragment
                            .newInstance(mainNavigator),
                        BillingFragment.TAG,
                        false)
                }

                // Closes this alert and opens AlertDialogUtils's dialog, kept in dialogHandle so
                // onPause can close it.
                neutralButton("X") {
                    dismiss()
                    dialogHandle?.dismiss()
                    dialogHandle = AlertDialogUtils.showDialog(requireContext())
                }

                cancellable(true)

            }?.show()
        }
    }

    /**
     * Closes every dialog this fragment keeps a reference to, so none stays attached to a paused
     * screen. The premium alert and progress dialog are not held here.
     */
    override fun onPause() {
        super.onPause()

        vcardPermDialog?.dismiss()
        reqPermRwDialog?.dismiss()
        accessibilityDialog?.dismiss()
        dialogHandle?.dismiss()
    }

    /**
     * clear() disposes the subscription but leaves the container usable, so setupViews can add a
     * new one when the view is rebuilt.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Marks storage as denied only if WRITE_EXTERNAL_STORAGE is in the results with DENIED;
        // getOrNull covers a results array shorter than the permissions array.
        if (requestCode == STORAGE_REQUEST_CODE) {
            // if results are not empty we can get our result
            if (permissions.indices.any { permissions[it] == android.Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults.getOrNull(it) == android.content.pm.PackageManager.PERMISSION_DENIED }) {
                userDeniedStorage = true
            }

            // if user didn't set "Don't ask again" and didn't deny it before
            val show = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val granted = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
            val granted2 = ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED

            // No rationale, no recorded denial and either storage permission missing opens app
            // settings. Every other combination retries generation quietly through
            // checkVcfPermissions(false).
            if(!show){
                if(!userDeniedStorage){
                    // if user didn't grant, open the app settings
                    if (!granted || !granted2) {
                        openAppSettings(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions), requestCode, true)
                    }else{
                        checkVcfPermissions(needAlert = false)
                    }
                }else{
                    checkVcfPermissions(needAlert = false)
                }
            }else {
                // Re-check the permissions and generate the VCF file
                checkVcfPermissions(needAlert = false)
            }

        } else if (requestCode == CONTACTS_REQUEST_CODE) {

            // if results are not empty we can get our result
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_DENIED) {
                userDeniedContacts = true
            }

            // if user didn't set "Don't ask again" and didn't deny it before
            val show = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_CONTACTS)

            // With no rationale, no recorded denial and contacts still not granted, the app
            // settings open.
            if(!show){
                if(!userDeniedContacts && ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.WRITE_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED){
                    // open the app settings
                    openAppSettings(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.snack_bar_text_permission_need_storage_contact_Toast_Instructions), requestCode, true)
                }else{
                    checkVcfPermissions(needAlert = false)
                }
            }else {
                // Re-check the permissions and generate the VCF file
                checkVcfPermissions(needAlert = false)
            }
        }
    }

    /**
     * Launches from the application context, adding FLAG_ACTIVITY_NEW_TASK only on API 23 and
     * below or 28 and up. A long toast then explains what to enable.
     */
    private fun openAccessibilitySettings() {
        Logger.e(TAG,"ACTION RECEIVE OPEN ACCESSIBILITY")
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT >= 28) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context?.applicationContext?.startActivity(intent)
        context?.longToast(getString(R.string.service_notify_listener_need_perm_description))
    }

    /**
     * strPerm is the settings action, and the URI targets this app's package. Because the activity
     * starts it for result, the result reaches the activity, not this fragment.
     */
    private fun openAppSettings(strPerm: String, strPermTextForToast: String,
                                intReqCode: Int, toastNeed: Boolean) {
        val myAppSettings = Intent(strPerm,
                Uri.parse("package:${context?.packageName}"))
        activity?.startActivityForResult(myAppSettings, intReqCode)
        if (toastNeed)
            context?.toast(strPermTextForToast)
    }

    companion object {

        val TAG = "ContactCardListFragment"
        private val PROGRESS_DIALOG_KEY = "progressDialog"
        private val NOT_ALLOWED_DIALOG_KEY = "notAllowedDialog"
        val BLOCK_NUMBER_KEY = "blockNumber"
        val CHANGE_TYPE_KEY = "changeType"
        val UNBLOCK_NUMBER_KEY = "unBlockNumber"
        /**
         * Process-wide hot subject shared by every instance. Events sent while no view is
         * subscribed are dropped, since PublishSubject does not replay.
         */
        val eventSubject: PublishSubject<Triple<String, Message?, Int>> = PublishSubject.create()

        /**
         * These helpers send a null message, so they must not be used for PROGRESS_DIALOG_KEY,
         * whose handler needs one.
         */
        fun sendBlockEvent(adapterPosition: Int) {
            eventSubject.onNext(Triple(BLOCK_NUMBER_KEY, null, adapterPosition))
        }

        fun sendChangeTypeEvent(adapterPosition: Int) {
            eventSubject.onNext(Triple(CHANGE_TYPE_KEY, null, adapterPosition))
        }

        fun sendUnblockEvent(adapterPosition: Int) {
            eventSubject.onNext(Triple(UNBLOCK_NUMBER_KEY, null, adapterPosition))
        }
    }

    /**
     * Implemented in setupViews and passed to ContactCardAdapter. Add and remove keep
     * selectedPositions in step with what is expanded in the list.
     */
    interface ContactCardListener {
        fun onCardClicked(contactCard: ContactCard, adapterPosition: Int)
        fun onItemRemoved(position: Int)
        fun onItemAdded(position: Int)
    }
}
