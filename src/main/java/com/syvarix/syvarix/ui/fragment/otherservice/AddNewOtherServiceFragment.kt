/*
 * Edits one external-service integration record in a form: name, URL, an enabled switch,
 * forwarding and report switches, which messenger package incoming messages are read from, and up
 * to three inputs for the record's custom keys. onCreate restores the mode and the record and
 * builds the package list. onCreateView wires the toolbar and the save, test and key/value
 * buttons, then calls initViews, which binds the views, ties two switches to PrefHelper and fills
 * the form. saveFieldsToModel copies the views back into otherServer before saving, testing or
 * leaving for the key/value list, and fillViews does the reverse. onResume rereads
 * notification-listener access, rebinds the forwarding switches against it and refills the form
 * after a key/value trip; each save or test click also turns on the INTEGRATION preference.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.NotifyListenerUtils
import com.syvarix.syvarix.utils.SendLimitChecker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.EOFException
import java.net.UnknownHostException
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

/**
 * Keeps the edited record in otherServer and the three visible key inputs in the keyValueItemN /
 * needValueEditN pairs. Most handlers reach these through the fields rather than through
 * arguments, so those fields must be bound before the listeners run.
 */
class AddNewOtherServiceFragment : Fragment() {

    /**
     * Shows whether notification-listener access is granted. onResume sets its state and text each
     * time; it is never written into the model.
     */
    private var notifyListenerSwitch: Switch? = null

    /**
     * These five report switches are filled by fillViews and read back by saveFieldsToModel. No
     * listener is attached to them here.
     */
    private var sendReportFromIntegrationSwitch: Switch? = null
    private var sendReportAfterCallSwitch: Switch? = null
    private var sendReportFromJournalSwitch: Switch? = null
    private var sendReportWhatsvibSwitch: Switch? = null
    private var sendReportChatbotSwitch: Switch? = null

    /**
     * Public so the main forwarding switch in onResume can turn it on. Its stored value lives in
     * PrefHelper under KEY_INTEGRATION_NEED_SET_READ_NOTIFY, not in otherServer.
     */
    var readIncomingSwitch: SwitchCompat? = null
    private var readIncomingHelpButton: ImageButton? = null

    /**
     * Stored in PrefHelper under PREF_KEY_NEED_ADD_TO_CONTACT_VIBER_INTEGRATION. The main
     * forwarding switch also checks it in code, which fires its checked-change listener and writes
     * the preference.
     */
    var addToContactViberSwitch: SwitchCompat? = null
    private var addToContactViberHelpButton: ImageButton? = null

    /**
     * Both help buttons share this field, so it only holds the dialog opened last. onPause
     * dismisses that one.
     */
    private var helpDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * Set when leaving for the key/value list so onResume refills the views. It is cleared once
     * the views have been refilled.
     */
    private var fillOnResume = false

    /**
     * Adapter over whatsappNames. Its positions match whatsappIds index for index.
     */
    var spinnerAdapter: ArrayAdapter<String>? = null

    /**
     * Kept so that onPause can dismiss an open confirmation.
     */
    private var deleteDialog: AlertDialog? = null

    /**
     * Fills the first entry of the package lists before detectWhatsappApps appends to them. Index
     * 0 therefore always carries id 0, and setupWhatsappSpinner and saveFieldsToModel depend on
     * that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates reads its mode and service from the arguments and
        // its host from the activity.
        arguments?.let { editMode = it.getBoolean("editMode", editMode) }
        // The Bundle copy is used only when newInstance did not set the field first. After
        // recreation, otherServer is a new object built by Gson, so edits do not reach whatever
        // instance the caller passed in.
        if (otherServer == null) arguments?.getString("otherServer")?.let { otherServer = Gson().fromJson(it, ServiceSettings::class.java) }
        // The safe cast leaves mainActivity null under any other host. The toolbar setup and the
        // key/value navigation then do nothing, because they go through safe calls.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
        // Метод для обнаружения Whatsapp приложений
        whatsappNames.add(getString(R.string.chat_amo_whos_whtp_read_all))
        whatsappIds.add(0)
        detectWhatsappApps()
    }

    private var rootView: View? = null
    /**
     * Gives access to createToolbar and showFragment. It is set either by newInstance or from the
     * host activity in onCreate.
     */
    var mainActivity: MainActivity2? = null
    /**
     * When true, the delete button is hidden and initViews does not call fillViews. onResume still
     * refills the form after a key/value trip, whatever the mode.
     */
    var editMode = false
    /**
     * The record the form reads and writes. The delete, key/value, save and test paths dereference
     * it with !!, so those actions need it to be non-null.
     */
    var otherServer: ServiceSettings? = null
    private var saveButton: Button? = null
    private var testButton: Button? = null
    private var keyValueButton: Button? = null
    var nameEditText: EditText? = null
    private var urlDescText: TextView? = null
    var urlEditText: EditText? = null
    private var needValueDescText1: TextView? = null
    private var needValueLayout1: TextInputLayout? = null
    var needValueEdit1: EditText? = null
    /**
     * Bound by fillViews to the custom key shown in slot 1. It stays null while that slot is
     * hidden, and a null slot counts as valid in every check.
     */
    var keyValueItem1: SettingKeyValue? = null

    private var needValueDescText2: TextView? = null
    private var needValueLayout2: TextInputLayout? = null
    var needValueEdit2: EditText? = null
    var keyValueItem2: SettingKeyValue? = null

    private var needValueDescText3: TextView? = null
    private var needValueLayout3: TextInputLayout? = null
    var needValueEdit3: EditText? = null
    var keyValueItem3: SettingKeyValue? = null

    /**
     * Reflects and edits isEnabled. fillViews gives it a click listener that can undo the click
     * while required keys still lack values.
     */
    var serviceStateSwitch: Switch? = null

    /**
     * The three switches below it turn this one on when they are checked with permission granted.
     */
    var sendToServerMainSwitch: Switch? = null
    var sendFromContactFileSwitch: Switch? = null
    var sendFromContactListSwitch: Switch? = null
    var sendFromGroupSwitch: Switch? = null

    private var whatsappRecSpinner: Spinner? = null

    companion object {
        val TAG = "AddNewOtherServiceFragment"

        /**
         * Returns the same constant as tag and TAG.
         */
        fun getTag(): String {
            return TAG
        }

        /**
         * The getter of a property named tag would compile to getTag(), the same JVM signature as
         * the function above. Renaming the getter keeps both.
         */
        @get:JvmName("tagValue")
        val tag: String get() = TAG

        /**
         * The arguments are stored in plain fields; editMode and the service as JSON are also put in
         * the arguments Bundle. An instance recreated by the system takes them from the Bundle and
         * mainActivity from its host.
         */
        fun newInstance(
            mainActivity: MainActivity2?,
            mdOtherServer: ServiceSettings,
            editMode: Boolean
        ): AddNewOtherServiceFragment {
            val fragment = AddNewOtherServiceFragment()
            fragment.mainActivity = mainActivity
            fragment.editMode = editMode
            fragment.otherServer = mdOtherServer
            // The whole record goes through Gson, so only fields that Gson can serialise survive a
            // recreation.
            fragment.arguments = Bundle().apply {
                putBoolean("editMode", editMode)
                putString("otherServer", Gson().toJson(mdOtherServer))
            }
            return fragment
        }
    }

    /**
     * whatsappNames and whatsappIds are parallel lists. The spinner shows the names, while the
     * model stores the id at the same index.
     */
    private var whatsappNames: ArrayList<String> = ArrayList<String>()
    var whatsappIds: ArrayList<Int> = java.util.ArrayList()

    /**
     * Runs at the end of onCreateView, once rootView is inflated. It assumes rootView is set; with
     * a null rootView every view field stays null and each later access is skipped.
     */
    private fun initViews() {
        nameEditText = rootView?.findViewById(R.id.integration_other_server_edtxt_name)
        urlEditText = rootView?.findViewById(R.id.integration_other_server_edtxt_url)
        urlDescText = rootView?.findViewById(R.id.integration_other_server_txtv_url_desc)
        serviceStateSwitch = rootView?.findViewById(R.id.integration_other_server_swt_state_service)

        needValueDescText1 = rootView?.findViewById(R.id.integration_other_server_txtv_need_insert_value_desc_1)
        needValueLayout1 = rootView?.findViewById(R.id.integration_other_server_txtvinpit_need_insert_value_1)
        needValueEdit1 = rootView?.findViewById(R.id.integration_other_server_edtxt_need_insert_value_1)

        needValueDescText2 = rootView?.findViewById(R.id.integration_other_server_txtv_need_insert_value_desc_2)
        needValueLayout2 = rootView?.findViewById(R.id.integration_other_server_txtvinpit_need_insert_value_2)
        needValueEdit2 = rootView?.findViewById(R.id.integration_other_server_edtxt_need_insert_value_2)

        needValueDescText3 = rootView?.findViewById(R.id.integration_other_server_txtv_need_insert_value_desc_3)
        needValueLayout3 = rootView?.findViewById(R.id.integration_other_server_txtvinpit_need_insert_value_3)
        needValueEdit3 = rootView?.findViewById(R.id.integration_other_server_edtxt_need_insert_value_3)

        notifyListenerSwitch = rootView?.findViewById(R.id.integration_other_server_swt_notifylistener_status)

        sendToServerMainSwitch = rootView?.findViewById(R.id.integration_other_server_swt_send_to_serv_rec_msg_whats_main)
        sendFromContactFileSwitch = rootView?.findViewById(R.id.integration_other_server_swt_send_to_serv_rec_msg_whats_frm_contact_file)
        sendFromContactListSwitch = rootView?.findViewById(R.id.integration_other_server_swt_send_to_serv_rec_msg_whats_frm_contact_list)
        sendFromGroupSwitch = rootView?.findViewById(R.id.integration_other_server_swt_send_to_serv_rec_msg_whats_frm_group_whats)

        whatsappRecSpinner = rootView?.findViewById(R.id.integration_other_server_spinner_what_whatsapp_rec)

        sendReportFromIntegrationSwitch = rootView?.findViewById(R.id.integration_other_server_send_report_sended_msg_from_integration)
        sendReportAfterCallSwitch = rootView?.findViewById(R.id.integration_other_server_send_report_sended_msg_aftercall)
        sendReportFromJournalSwitch = rootView?.findViewById(R.id.integration_other_server_send_report_sended_msg_from_journal)
        sendReportWhatsvibSwitch = rootView?.findViewById(R.id.integration_other_server_send_report_sended_msg_whatsvib)
        sendReportChatbotSwitch = rootView?.findViewById(R.id.integration_other_server_send_report_sended_msg_from_chatbot)

        readIncomingSwitch = rootView?.findViewById(R.id.integration_other_server_swt_set_read_inc_msg)
        readIncomingHelpButton = rootView?.findViewById(R.id.integration_other_server_imgbtn_help_set_read_inc_msg)
        // The state is set before the listener is attached, so filling the switch does not write
        // the preference back.
        if (SendLimitChecker.isTariffActive()) {
            val needSetRead = PrefHelper.getInstance().getBoolean(PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY)
            readIncomingSwitch?.isChecked = needSetRead
            readIncomingSwitch?.setOnCheckedChangeListener { _, isChecked ->
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY,
                    isChecked
                )
            }
        } else {
            // With the tariff inactive, the option is forced off. A click is undone at once and a
            // notice is shown.
            readIncomingSwitch?.isChecked = false
            // A click listener is used here instead of a checked-change listener. The click has
            // already flipped the switch, so the handler clears the preference and unchecks it
            // again.
            readIncomingSwitch?.setOnClickListener {
                context?.longToast(context?.getString(R.string.available_on_maxi) ?: "Доступно на Максимальном тарифе")
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY,
                    false
                )
                readIncomingSwitch?.isChecked = false
            }
            // Runs on every initViews while the tariff is inactive. A true value stored earlier is
            // therefore cleared even if the switch is never touched.
            PrefHelper.getInstance().setBooleanValue(
                PrefHelper.Key.KEY_INTEGRATION_NEED_SET_READ_NOTIFY,
                false
            )
        }
        // The dialog is kept in helpDialog only so onPause can close it. It has no other effect.
        readIncomingHelpButton?.setOnClickListener {
            val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            builder.setMessage(context?.getString(R.string.desc_auto_set_read_inc_msg))
            builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            helpDialog = builder.create()
            helpDialog?.show()
        }

        addToContactViberSwitch = rootView?.findViewById(R.id.integration_other_server_swt_add_to_contact_viber_send_ok)
        addToContactViberHelpButton = rootView?.findViewById(R.id.integration_other_server_imgbtn_add_to_contact_viber_send_ok)
        val needAddToContact = PrefHelper.getInstance().getBoolean(PrefHelper.Key.PREF_KEY_NEED_ADD_TO_CONTACT_VIBER_INTEGRATION)
        // The stored value is set before the listener, as with readIncomingSwitch. This switch is
        // not gated by the tariff.
        addToContactViberSwitch?.isChecked = needAddToContact
        addToContactViberSwitch?.setOnCheckedChangeListener { _, isChecked ->
            PrefHelper.getInstance().setBooleanValue(
                PrefHelper.Key.PREF_KEY_NEED_ADD_TO_CONTACT_VIBER_INTEGRATION,
                isChecked
            )
        }
        addToContactViberHelpButton?.setOnClickListener {
            val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            builder.setMessage(context?.getString(R.string.desc_add_to_contact_when_viber_send_ok_integration))
            builder.setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            helpDialog = builder.create()
            helpDialog?.show()
        }

        // New records are filled from otherServer here. In edit mode the form keeps the layout's
        // own contents until onResume refills it after a key/value trip.
        if (!editMode) fillViews()

        // Runs in both modes. It selects the entry whose id equals the record's
        // packCodeForRecMessage.
        setupWhatsappSpinner()
    }

    /**
     * Used only by the enabled-switch handler in fillViews. A slot passes if it is unbound or not
     * required; a required slot needs non-empty text that its item's isValidValue accepts. For
     * example, a required slot 1 left empty makes the whole result false. Any exception shows a
     * toast and returns false.
     */
    private fun isInputValid(): Boolean {
        var isValid = false
        try {
            var isKey1Ok = true
            var isKey2Ok = true
            var isKey3Ok = true

            if (keyValueItem1 != null && keyValueItem1!!.isNeedInsert) {
                isKey1Ok = false

                if (needValueEdit1?.getText().toString().length > 0)
                    isKey1Ok = keyValueItem1?.isValidValue(needValueEdit1?.getText().toString()) ?: false
            }

            if (keyValueItem2 != null && keyValueItem2!!.isNeedInsert) {
                isKey2Ok = false

                if (needValueEdit2?.getText().toString().length > 0)
                    isKey2Ok = keyValueItem2?.isValidValue(needValueEdit2?.getText().toString()) ?: false
            }

            if (keyValueItem3 != null && keyValueItem3!!.isNeedInsert) {
                isKey3Ok = false

                if (needValueEdit3?.getText().toString().length > 0)
                    isKey3Ok = keyValueItem3?.isValidValue(needValueEdit3?.getText().toString()) ?: false
            }

            // Non-short-circuit and; all three flags are already computed, so the order does not
            // matter.
            isValid = isKey1Ok and isKey2Ok and isKey3Ok

        } catch (e: Exception) {
            context?.toast(context?.getString(R.string.need_data_for_required_key_and_value) ?:"Требуется заполнить обязательные поля корректными данными"
            )
        }
        return isValid
    }

    /**
     * Deletes otherServer only after the user confirms. It needs otherServer to be non-null when
     * Yes is pressed, because of the !!.
     */
    private fun showDeleteDialog() {
        deleteDialog = AlertDialog.Builder(context).setTitle(context?.getString(R.string.accept_delete) ?: "Подтвердите удаление")
            .setMessage(
                context?.getString(R.string.you_realy_wont_delete_service) ?: "Вы действительно хотите удалить этот сервис?"
            )
            .setCancelable(true)
            .setNegativeButton(context?.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(context?.getString(R.string.yes), DialogInterface.OnClickListener { dialog, which ->
            OtherServiceIntegration().deleteService(otherServer!!)
                .subscribe({
                    // Checked because the result can arrive after the fragment has been removed.
                    // Popping the back stack from a detached fragment would act on nothing it
                    // owns.
                    if (isAdded()) {
                        getFragmentManager()?.popBackStack()
                    }
                    context?.toast(context?.getString(R.string.text_simply_deleted) ?: "Удалено")
                }, {
                    context?.toast(context?.getString(R.string.error_deleted) ?: "Ошибка удаления")
                })
            // Closes the dialog right after subscribing, without waiting for the result. The
            // outcome is reported only by the toasts.
            dialog.dismiss()
        }).create()
        deleteDialog?.show()
    }


    /**
     * Copies every view into otherServer and into the bound key items. With bSave true, the bound
     * items are also marked as no longer requiring input. Callers pass false when the record is
     * only tested or handed to the key/value list, so required keys stay required. If otherServer
     * is null, the record writes are skipped but the key items are still updated.
     */
    private fun saveFieldsToModel(bSave: Boolean) {
        val s = otherServer
        s?.serviceName = nameEditText?.getText().toString()
        // A hidden URL keeps its stored value, because the hidden edit field is never read.
        if (s == null || !s.isHideUrl) {
            s?.url = urlEditText?.getText().toString()
        }
        s?.isEnabled = serviceStateSwitch?.isChecked ?: false

        s?.isNeedSendWhatsApp = sendToServerMainSwitch?.isChecked ?: false
        s?.isNeedSendWhatsAppForSendFile = sendFromContactFileSwitch?.isChecked ?: false
        s?.isNeedSendWhatsAppFromContactList = sendFromContactListSwitch?.isChecked ?: false
        s?.isNeedSendWhatsAppFromGroup = sendFromGroupSwitch?.isChecked ?: false

        s?.isNeedSendIntegration = sendReportFromIntegrationSwitch?.isChecked ?: false
        s?.isNeedSendAfterCall = sendReportAfterCallSwitch?.isChecked ?: false
        s?.isNeedSendFromJournal = sendReportFromJournalSwitch?.isChecked ?: false
        s?.isNeedSendWhatsVib = sendReportWhatsvibSwitch?.isChecked ?: false
        s?.isNeedSendChatBotReply = sendReportChatbotSwitch?.isChecked ?: false

        // The spinner position indexes whatsappIds. For example, with only the second package
        // installed the ids are [0, 2], so position 1 stores 2 and position 0 stores 0. A missing
        // spinner falls back to position 0.
        s?.packCodeForRecMessage = whatsappIds[whatsappRecSpinner?.selectedItemPosition ?: 0]

        if (keyValueItem1 != null) {
            keyValueItem1?.setValueFromText(needValueEdit1?.getText().toString())
            // Only bSave clears the requirement. This is the step that lets the enabled-switch
            // handler see no remaining required keys after a valid save.
            if (bSave) keyValueItem1?.isNeedInsert = false
        }
        if (keyValueItem2 != null) {
            keyValueItem2?.setValueFromText(needValueEdit2?.getText().toString())
            if (bSave) keyValueItem2?.isNeedInsert = false
        }
        if (keyValueItem3 != null) {
            keyValueItem3?.setValueFromText(needValueEdit3?.getText().toString())
            if (bSave) keyValueItem3?.isNeedInsert = false
        }
    }

    /**
     * Opens the system screen where notification-listener access is granted. The intent is started
     * from the application context. Any exception, for example when no activity handles the
     * action, is only logged. Below SDK 21 nothing is launched.
     */
    private fun openNotificationSettings() {
        try {
            if (Build.VERSION.SDK_INT >= 22) {
                val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                // FLAG_ACTIVITY_NEW_TASK is added on SDK 23 and below and on 28 and above, but not
                // on 24 to 27. Starting an activity from a non-activity context without this flag
                // fails on SDK 28 and later.
                if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 28) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.applicationContext?.startActivity(intent)
                Toast.makeText(context, context?.getString(R.string.service_notify_listener_need_perm_description), Toast.LENGTH_LONG).show()
            } else if (Build.VERSION.SDK_INT >= 21) {
                val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                if (Build.VERSION.SDK_INT <= 23 || Build.VERSION.SDK_INT >= 28) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context?.applicationContext?.startActivity(intent)
                Toast.makeText(context, context?.getString(R.string.service_notify_listener_need_perm_description), Toast.LENGTH_LONG).show()
            } else {
                context?.getString(R.string.sdk_version_forlistener22v)
            }
        } catch (e: Exception) {
            AppLog.e(TAG, " - ошибка открытия разрешения чтения уведомления  - ")
        }
    }

    /**
     * Needs an attached context because of context!!. It is called from initViews during
     * onCreateView.
     */
    private fun setupWhatsappSpinner() {
        // Вот это проверить, может не работать
        val position = ArrayAdapter<Int>(context!!, android.R.layout.simple_spinner_item, whatsappIds).getPosition(otherServer?.packCodeForRecMessage)

        // Стандартный спинер данных
        spinnerAdapter = ArrayAdapter<String>(context!!, android.R.layout.simple_spinner_item, whatsappNames)
        spinnerAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        whatsappRecSpinner?.setAdapter(spinnerAdapter)
        whatsappRecSpinner?.setSelection(position)

        // The listener only logs. The chosen id is read later from selectedItemPosition in
        // saveFieldsToModel.
        whatsappRecSpinner?.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                rowId: Long
            ) {
                val name = spinnerAdapter?.getItem(position)
                val id = whatsappIds[position]
                AppLog.e(AddNewOtherServiceFragment.TAG, " SPINNER SELECTED ")
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.e(AddNewOtherServiceFragment.TAG, " SPINNER onNothingSelected ")
            }
        })
    }

    /**
     * Copies otherServer into the form and binds up to three custom keys to the input slots. It
     * runs from initViews for new records and from onResume after a key/value trip, so it must be
     * able to rerun on views that are already filled.
     */
    private fun fillViews() {
        val server = otherServer
        // A hidden URL hides both its field and its caption. The field is then left unfilled, and
        // saveFieldsToModel skips it.
        if (server != null && server.isHideUrl) {
            urlEditText?.visibility = View.GONE
            urlDescText?.visibility = View.GONE
        } else {
            urlEditText?.setText(server?.url)
        }
        nameEditText?.setText(server?.serviceName)
        serviceStateSwitch?.isChecked = server?.isEnabled ?: false
        // Only when the record is already marked ready, this saves valid input, then checks
        // whether any custom key still needs a value. If one does, the click is undone by
        // restoring isEnabled, and a toast explains why. For example, a required key typed validly
        // into slot 1 is saved and cleared, so the click stands and isEnabled follows the switch.
        // Left empty, the key stays required and the switch snaps back.
        serviceStateSwitch?.setOnClickListener {
            if (otherServer != null && otherServer!!.isReady) {
                if (isInputValid()) {
                    saveFieldsToModel(true)
                }
                var modelWithTofields = false
                if (otherServer?.customKeyValues != null)
                    // Every custom key is scanned, including those beyond the three visible slots.
                    // A required key that has no slot can therefore block the switch.
                    for (item in otherServer!!.customKeyValues!!) {
                        if (item.isNeedInsert) {
                            otherServer?.selectedTab = ServiceSettings.TYPES.getFirstTab()
                            modelWithTofields = true
                        }
                    }
                // isReady becomes true only while some key still needs input. Otherwise it is
                // cleared.
                otherServer?.isReady = modelWithTofields
                if (modelWithTofields)
                    serviceStateSwitch?.isChecked = otherServer?.isEnabled ?: false

                otherServer?.isEnabled = serviceStateSwitch?.isChecked ?: false

                if (modelWithTofields) {
                    if (otherServer?.selectedTab == null || otherServer?.selectedTab != ServiceSettings.TYPES.getFirstTab()) {
                        context?.toast(context?.getString(R.string.need_another_action) ?: "Требуется какое либо действие")
                    } else {
                        context?.toast(context?.getString(R.string.need_data_for_required_key_and_value_and_save) ?: "Требуется заполнить значение для обязательных ключей")
                    }
                }

            }
            // Runs whether or not the record was ready. Turning the switch on also switches on the
            // global INTEGRATION preference; nothing here turns that preference off.
            if (null != serviceStateSwitch && serviceStateSwitch!!.isChecked) {
                if (!PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)) {
                    PrefHelper.getInstance().setBooleanValue(
                        PrefHelper.Key.INTEGRATION,
                        true
                    )
                }
            }
        }

        sendToServerMainSwitch?.isChecked = (server?.isNeedSendWhatsApp ?: false)
        sendFromContactFileSwitch?.isChecked = (server?.isNeedSendWhatsAppForSendFile ?: false)
        sendFromContactListSwitch?.isChecked = (server?.isNeedSendWhatsAppFromContactList ?: false)
        sendFromGroupSwitch?.isChecked = (server?.isNeedSendWhatsAppFromGroup ?: false)

        sendReportFromIntegrationSwitch?.isChecked = (server?.isNeedSendIntegration ?: false)
        sendReportAfterCallSwitch?.isChecked = (server?.isNeedSendAfterCall ?: false)
        sendReportFromJournalSwitch?.isChecked = (server?.isNeedSendFromJournal ?: false)
        sendReportWhatsvibSwitch?.isChecked = (server?.isNeedSendWhatsVib ?: false)
        sendReportChatbotSwitch?.isChecked = (server?.isNeedSendChatBotReply ?: false)

        // Every slot is cleared and hidden before rebinding. A refill after the key list has
        // changed therefore leaves no stale slot bound to an old item.
        var cnt = 0
        keyValueItem1 = null
        keyValueItem2 = null
        keyValueItem3 = null
        needValueDescText1?.visibility = View.GONE
        needValueLayout1?.visibility = View.GONE
        needValueDescText2?.visibility = View.GONE
        needValueLayout2?.visibility = View.GONE
        needValueDescText3?.visibility = View.GONE
        needValueLayout3?.visibility = View.GONE

        if (server?.customKeyValues != null) {
            // Slots are filled in list order with keys that are required or marked for the main
            // screen; any further ones get no slot. For example, keys [a shown, b neither, c
            // required, d required, e shown] give a to slot 1, c to slot 2 and d to slot 3, and e
            // is not shown.
            for ((index, item) in server.customKeyValues!!.withIndex()) {
                if (item.isNeedInsert or item.isNeedShowInMain) {
                    if (cnt < 3) {
                        var keyDescription: String? = item.description
                        when (cnt) {
                            0 -> {
                                needValueDescText1?.visibility = View.VISIBLE

                                // A blank description is replaced by a generic prompt followed by
                                // the key name.
                                if (keyDescription == null || keyDescription.isEmpty())
                                    keyDescription = (context?.getString(R.string.need_insert_value_for_key) ?: "Требуется ввести значение для ключа:") + " " + item.key

                                needValueDescText1?.text = keyDescription
                                needValueLayout1?.visibility = View.VISIBLE
                                keyValueItem1 = item
                                // The first value of the pair says whether a text value exists.
                                // When it does not, the field is emptied, so no earlier text stays
                                // in it.
                                val pair = item.valueAsText
                                if (needValueEdit1 != null) needValueEdit1?.setText((if (pair.first) pair.second else ""))
                            }
                            1 -> {
                                needValueDescText2?.visibility = View.VISIBLE
                                if (keyDescription == null || keyDescription.isEmpty())
                                    keyDescription = (context?.getString(R.string.need_insert_value_for_key) ?: "Требуется ввести значение для ключа:") + " " + item.key

                                needValueDescText2?.text = keyDescription
                                needValueLayout2?.visibility = View.VISIBLE
                                keyValueItem2 = item
                                val pair = item.valueAsText
                                if (needValueEdit2 != null) needValueEdit2?.setText((if (pair.first) pair.second else ""))
                            }
                            2 -> {
                                needValueDescText3?.visibility = View.VISIBLE
                                if (keyDescription == null || keyDescription.isEmpty())
                                    keyDescription = (context?.getString(R.string.need_insert_value_for_key) ?: "Требуется ввести значение для ключа:") + " " + item.key

                                needValueDescText3?.text = keyDescription
                                needValueLayout3?.visibility = View.VISIBLE
                                keyValueItem3 = item
                                val pair = item.valueAsText
                                if (needValueEdit3 != null) needValueEdit3?.setText((if (pair.first) pair.second else ""))
                            }
                        }
                        cnt++
                    }
                }
            }
        }
    }

    /**
     * Appends an entry for each of two hard-coded package names that is installed, with ids 1 and
     * 2. It uses context!! and is called from onCreate, when the fragment is already attached.
     */
    private fun detectWhatsappApps() {
        if (isPackageInstalled("com.whatsapp", context!!.packageManager)) {
            whatsappNames.add("WhatsApp")
            whatsappIds.add(1)
        }
        if (isPackageInstalled("com.whatsapp.w4b", context!!.packageManager)) {
            whatsappNames.add("WhatsApp Busness")
            whatsappIds.add(2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_add_new_other_service, container, false)

        // The toolbar comes from the host activity. Without mainActivity there is no delete button
        // to configure.
        val toolbar = mainActivity?.createToolbar(R.string.other_service, false)
        val deleteButton = toolbar?.findViewById<ImageButton>(R.id.rightButton)

        // The delete button is shown only when editMode is false, and only then opens
        // showDeleteDialog.
        if (editMode) {
            deleteButton?.visibility = View.GONE
        } else {
            deleteButton?.visibility = View.VISIBLE
            deleteButton?.setImageResource(R.drawable.ic_delete_black_24dp)
            deleteButton?.setOnClickListener {
                showDeleteDialog()
            }
        }


        keyValueButton = rootView?.findViewById(R.id.integration_other_server_btn_key_value)
        // The form is saved into the model first, with requirements kept. Typed values would
        // otherwise be lost when onResume refills the slots from the model. The list fragment
        // receives the same otherServer reference.
        keyValueButton?.setOnClickListener {
            fillOnResume = true
            saveFieldsToModel(false)
            mainActivity?.showFragment(
                OtherServiceKeyValueListFragment.newInstance(mainActivity, otherServer!!),
                OtherServiceKeyValueListFragment.getTag(),
                true
            )
        }

        testButton = rootView?.findViewById(R.id.integration_other_server_btn_test)
        saveButton = rootView?.findViewById(R.id.integration_other_server_btn_save)
        // Each failed check shows its own toast, so several may appear together. The record is
        // saved only when the name is present, the URL is present unless hidden, at least one
        // custom key exists and every required visible slot holds a valid value.
        saveButton?.setOnClickListener {
            var name_valid = true
            if (nameEditText?.text.toString().isEmpty()) {
                name_valid = false
                context?.toast(context?.getString(R.string.need_insert_name_for_other_service) ?: "Требуется задать имя для сервиса")
            }

            var url_valid = true

            if (otherServer == null || !otherServer!!.isHideUrl) {
                if (urlEditText?.text.toString().isEmpty()) {
                    url_valid = false
                    context?.toast(context?.getString(R.string.need_insert_url_for_other_service) ?: "Требуется задать URL сервиса")
                }
            }

            var onecustomkeyvalueExist = true
            if (otherServer?.customKeyValues == null || otherServer?.customKeyValues!!.isEmpty()) {
                onecustomkeyvalueExist = false
                context?.toast(context?.getString(R.string.need_add_key_and_value_for_other_service) ?: "Требуется заполнить ключ и значения")
            }

            var isKey1Ok = true
            var isKey2Ok = true
            var isKey3Ok = true

            // The same slot rule as isInputValid, but without its try/catch. An exception from
            // isValidValue is not caught here.
            if (keyValueItem1 != null && keyValueItem1!!.isNeedInsert) {
                isKey1Ok = (needValueEdit1?.text.toString().length > 0)
                if (isKey1Ok)
                    isKey1Ok =
                        keyValueItem1?.isValidValue(needValueEdit1?.text.toString()) ?: false
            }

            if (keyValueItem2 != null && keyValueItem2!!.isNeedInsert) {
                isKey2Ok = needValueEdit2?.text.toString().length > 0
                if (isKey2Ok)
                    isKey2Ok =
                        keyValueItem2?.isValidValue(needValueEdit2?.text.toString()) ?: false
            }

            if (keyValueItem3 != null && keyValueItem3!!.isNeedInsert) {
                isKey3Ok = needValueEdit3?.text.toString().length > 0
                if (isKey3Ok)
                    isKey3Ok =
                        keyValueItem3?.isValidValue(needValueEdit3?.text.toString()) ?: false
            }

            val isKeysValuesOK = isKey1Ok and isKey2Ok and isKey3Ok

            if (!isKeysValuesOK) {
                context?.toast(context?.getString(R.string.need_data_for_required_key_and_value) ?: "Требуется заполнить обязательные поля корректными данными")
            }

            if (name_valid and url_valid and onecustomkeyvalueExist and isKeysValuesOK) {
                // Requirements are cleared first, so the record as stored no longer asks for those
                // keys.
                saveFieldsToModel(true)

                // saveServiceRecord emits a Boolean. True closes the form; false and errors leave
                // it open with a toast.
                OtherServiceIntegration().saveServiceRecord(otherServer!!)
                    .subscribe({
                        // саксес
                        if (it) {
                            context?.toast(context?.getString(R.string.btn_sim_settings_saved) ?: "Сохранено")
                            getFragmentManager()?.popBackStack()
                        } else {
                            context?.toast(context?.getString(R.string.autoreplys_saved_error) ?: "Ошибка сохранения")
                        }
                    }, {
                        it.printStackTrace()
                        context?.toast(context?.getString(R.string.autoreplys_saved_error) ?: "Ошибка сохранения #2")
                    })
            }
            // Runs after every Save click, even when validation failed.
            if (!PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)) {
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.INTEGRATION,
                    true
                )
            }
        }

        // Sends a sample request to the record's URL and reports the outcome in toasts. The record
        // itself is not saved.
        testButton?.setOnClickListener {
            var url = ""
            // A hidden URL is taken from the record, since its field is not shown.
            if (otherServer != null && otherServer!!.isHideUrl) {
                url = otherServer?.url ?: ""
            } else {
                url = urlEditText?.text.toString()
            }


            if (url.isEmpty()) {
                context?.toast(context?.getString(R.string.insert_url_2) ?: "Заполните URL")
            } else {
                val urlStartsHttps = url.startsWith("https://", true)
                val urlStartsHttp = url.startsWith("http://", true)
                if (!urlStartsHttps and !urlStartsHttp) {
                    context?.toast(context?.getString(R.string.maby_url_is_not_correct) ?: "Возможно URL не правильный")
                }
                if (urlStartsHttp) {
                    context?.toast(context?.getString(R.string.maby_needed_https) ?: "Возможно потребуется https://")
                }
                try {
                    var isKey1Ok = true
                    var isKey2Ok = true
                    var isKey3Ok = true

                    if (keyValueItem1 != null && keyValueItem1!!.isNeedInsert) {
                        isKey1Ok = needValueEdit1?.text.toString().length > 0
                        if (isKey1Ok)
                            isKey1Ok =
                                keyValueItem1?.isValidValue(needValueEdit1?.text.toString()) ?: false
                    }

                    if (keyValueItem2 != null && keyValueItem2!!.isNeedInsert) {
                        isKey2Ok = needValueEdit2?.text.toString().length > 0
                        if (isKey2Ok)
                            isKey2Ok =
                                keyValueItem2?.isValidValue(needValueEdit2?.text.toString()) ?: false
                    }

                    if (keyValueItem3 != null && keyValueItem3!!.isNeedInsert) {
                        isKey3Ok = needValueEdit3?.text.toString().length > 0
                        if (isKey3Ok)
                            isKey3Ok =
                                keyValueItem3?.isValidValue(needValueEdit3?.text.toString()) ?: false
                    }

                    val isKeysValuesOK = isKey1Ok and isKey2Ok and isKey3Ok

                    if (isKeysValuesOK) {
                        // The model gets the current input, but required keys stay required,
                        // because a test is not a save.
                        saveFieldsToModel(false)

                        // The request is built from the updated otherServer plus fixed sample
                        // arguments.
                        ApiClient.getInstance()
                            .testOtherServerData(
                                otherServer!!,
                                3,
                                3,
                                3,
                                "TEST_NAME",
                                "9993332211",
                                "Test_MESSAGE",
                                "Test_STATUS",
                                999,
                                "PUSH_TEST"
                            )
                            .map { response -> response }
                            .onErrorResumeNext { error: Throwable -> Observable.error(error) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { response ->
                                    if (response.status.equals(
                                            "Ok",
                                            true
                                        ) || response.status.equals(
                                            "true",
                                            true
                                        ) || response.status.equals("200")
                                    ) {
                                        // Success means a status of "ok" or "true" in any case, or
                                        // exactly "200".
                                        context?.toast(
                                            (context?.getString(R.string.request_work_ok) ?: "Запрос прошел успешно") + "\n" + response.message
                                        )
                                    } else {
                                        var errors =
                                            (context?.getString(R.string.request_end_whith_errors) ?: "Ошибка запроса")

                                        // Each error description goes on its own line. For
                                        // example, errors "x" and "y" give the error title, then
                                        // "x", then "y".
                                        response.errors?.forEach {
                                            errors += "\n" + it.description
                                        }
                                        context?.toast(errors)
                                    }
                                    AppLog.e(
                                        TAG,
                                        " - Ответ от сервера = " + response.toString() + " - "
                                    )
                                },
                                {
                                    // An empty response body counts as a request that reached the
                                    // server, and gets its own long toast.
                                    if (it is EOFException) {
                                        context?.longToast(
                                            context?.getString(R.string.request_ok_no_answer_is_empty) ?: "Запрос прошел, но ответ был пустой, ожидается jsonobject"
                                        )
                                        AppLog.e(
                                            TAG,
                                            " - Запрос прошел но ответ был пустой, ожидается jsonobject - "
                                        )
                                    } else {
                                        // HTTP 400 and 404 get specific texts and any other code a
                                        // generic one. The generic message toast below still
                                        // follows, so an HTTP error shows two toasts.
                                        if (it is HttpException) {
                                            val statusCode = it.code()

                                            when (statusCode) {
                                                400 -> {
                                                    context?.toast(
                                                        (context?.getString(R.string.request_error_http_bad_request) ?: "Ошибка запроса:\nHTTP_BAD_REQUEST")
                                                    )
                                                }
                                                404 -> context?.toast(
                                                    (context?.getString(R.string.request_error_http_not_hound) ?: "Ошибка запроса:\nHTTP_NOT_FOUND")
                                                )
                                                else -> context?.toast(
                                                    (context?.getString(R.string.request_error_http_unknown_1) ?: "Ошибка запроса:\n------")
                                                )
                                            }
                                        }

                                        // Both branches show the error title and the exception
                                        // message. They differ only in the fallback text.
                                        if (it is UnknownHostException) {
                                            context?.toast(
                                                (context?.getString(R.string.request_end_whith_errors) ?: "Ошибка запроса") + "\n" + it.message
                                            )
                                        } else {
                                            context?.toast(
                                                (context?.getString(R.string.request_end_whith_errors) ?: "Ошибка запроса:") + "\n" + it.message
                                            )
                                        }
                                        AppLog.e(
                                            TAG,
                                            " - Ошибка теста = " + it.toString() + " - "
                                        )
                                    }
                                    it.printStackTrace()
                                }
                            )

                    } else {
                        context?.toast(context?.getString(R.string.need_data_for_required_key_and_value)
                            ?: "Требуется заполнить обязательные поля корректными данными")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    context?.toast(context?.getString(R.string.error_create_request_service) ?: "Ошибка создания запроса")
                }
            }
            // Runs after every Test click, as in the save path.
            if (!PrefHelper.getInstance().getServiceFlag(PrefHelper.Key.INTEGRATION)) {
                PrefHelper.getInstance().setBooleanValue(
                    PrefHelper.Key.INTEGRATION,
                    true
                )
            }
        }
        // Runs last, so rootView is inflated and the buttons are already wired before the views
        // are bound and filled.
        initViews()
        return rootView
    }

    /**
     * getPackageInfo throws NameNotFoundException for a missing package. That exception is the
     * only outcome turned into false; any other exception propagates.
     */
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        try {
            packageManager.getPackageInfo(packagename, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        return true
    }

    /**
     * Closes both dialogs so they do not outlive the screen. They are not reopened on resume.
     */
    override fun onPause() {
        super.onPause()
        helpDialog?.dismiss()
        deleteDialog?.dismiss()
    }

    /**
     * Reads the notification-listener state once per resume. The switch listeners capture that
     * value, so access granted in system settings takes effect when the user returns and this runs
     * again. It needs an attached context.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val isNotifyEnabled =
                NotifyListenerUtils(context!!).isNotificationListenerEnabled()
            NotifyListenerUtils(context!!).isComponentEnabled()
            NotifyListenerUtils(context!!).ensureListenerRunning()

            notifyListenerSwitch?.isChecked = isNotifyEnabled
            // The switch only reflects the permission. Clicking it opens the settings screen
            // instead of changing any stored value.
            notifyListenerSwitch?.setOnClickListener {
                openNotificationSettings()
            }

            notifyListenerSwitch?.text =
                if (isNotifyEnabled) getString(R.string.state_read_notifications_on) else getString(R.string.state_read_notifications_off)

            // Checking the main switch without permission undoes the check and opens settings.
            // When it stays on, the read-incoming option is turned on if the tariff is active and
            // the add-to-contact option always. Those programmatic changes fire their
            // checked-change listeners, which write PrefHelper.
            sendToServerMainSwitch?.setOnClickListener {
                if (!isNotifyEnabled) {
                    if (sendToServerMainSwitch != null && sendToServerMainSwitch!!.isChecked) {
                        sendToServerMainSwitch?.isChecked = false
                        context?.longToast(context?.getString(R.string.need_permission_allow_notification_read) ?: "Требуется разрешить чтение уведомлений")

                        openNotificationSettings()
                    }
                }

                if (sendToServerMainSwitch != null && sendToServerMainSwitch!!.isChecked) {
                    if (SendLimitChecker.isTariffActive()) {
                        readIncomingSwitch?.isChecked = true
                    }
                    addToContactViberSwitch?.isChecked = true
                }
            }

            // With permission, checking this switch turns the main switch on through isChecked.
            // That setter does not run the main switch's click listener, so the two extra options
            // are not touched. Without permission the check is undone and a toast is shown, but
            // settings are not opened.
            sendFromContactFileSwitch?.setOnClickListener {
                if (isNotifyEnabled) {
                    if (sendFromContactFileSwitch != null && sendFromContactFileSwitch!!.isChecked) {
                        if (sendToServerMainSwitch != null && !sendToServerMainSwitch!!.isChecked) {
                            sendToServerMainSwitch?.isChecked = true
                        }
                    }
                } else {
                    if (sendFromContactFileSwitch != null && sendFromContactFileSwitch!!.isChecked) {
                        sendFromContactFileSwitch?.isChecked = false
                        context?.longToast(context?.getString(R.string.need_permission_allow_notification_read) ?: "Требуется разрешить чтение уведомлений")
                    }
                }
            }

            // Same rule as the contact-file switch.
            sendFromContactListSwitch?.setOnClickListener {
                if (isNotifyEnabled) {
                    if (sendFromContactListSwitch != null && sendFromContactListSwitch!!.isChecked) {
                        if (sendToServerMainSwitch != null && !sendToServerMainSwitch!!.isChecked) {
                            sendToServerMainSwitch?.isChecked = true
                        }
                    }
                } else {
                    if (sendFromContactListSwitch != null && sendFromContactListSwitch!!.isChecked) {
                        sendFromContactListSwitch?.isChecked = false
                        context?.longToast(context?.getString(R.string.need_permission_allow_notification_read) ?: "Требуется разрешить чтение уведомлений")
                    }
                }
            }

            // Same rule as the contact-file switch.
            sendFromGroupSwitch?.setOnClickListener {
                if (isNotifyEnabled) {
                    if (sendFromGroupSwitch != null && sendFromGroupSwitch!!.isChecked) {
                        if (sendToServerMainSwitch != null && !sendToServerMainSwitch!!.isChecked) {
                            sendToServerMainSwitch?.isChecked = true
                        }
                    }
                } else {
                    if (sendFromGroupSwitch != null && sendFromGroupSwitch!!.isChecked) {
                        sendFromGroupSwitch?.isChecked = false
                        context?.longToast(context?.getString(R.string.need_permission_allow_notification_read) ?: "Требуется разрешить чтение уведомлений")
                    }
                }
            }
        } else {
            // Below Lollipop the listener switch is greyed out with a red notice. The forwarding
            // switches get no permission listeners.
            notifyListenerSwitch?.text =
                context?.getString(R.string.sdk_version_forlistener22v) ?: "Версия системы ниже требуемой данные функции не доступны"

            notifyListenerSwitch?.isChecked = false
            notifyListenerSwitch?.isClickable = false
            notifyListenerSwitch?.setTextColor(Color.RED)

        }

        // Runs after the listeners are rebound. fillViews sets states through isChecked, so no
        // click listener fires during the refill.
        if (fillOnResume) {
            fillOnResume = false
            fillViews()
        }
    }

}
