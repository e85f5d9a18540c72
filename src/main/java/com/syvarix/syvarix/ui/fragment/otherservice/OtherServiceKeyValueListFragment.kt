/*
 * Shows the custom key/value settings of one ServiceSettings object in a list, and lets the user
 * add, edit and delete them through dialogs. The adapter reports taps and delete requests back
 * through the Listener methods. Adding and editing share one dialog that writes into
 * `editingItem`. A new item joins `otherServer` only when it is saved, while an edited item is
 * changed in place. After every save or delete, the adapter is refilled from `customKeyValues`,
 * and both dialogs are closed when the fragment pauses.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AppLog
import io.realm.RealmList
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

/**
 * Acts as the adapter's listener, so `onItemClick` opens the edit dialog and `onItemDelete` asks
 * for confirmation before removing an item.
 */
class OtherServiceKeyValueListFragment : Fragment(), OtherServiceKeyValueAdapter.Listener {
    var mainActivity: MainActivity2? = null
    private var rootView: View? = null
    /**
     * Only `newInstance` assigns this field. Unlike `mainActivity`, `onCreate` does not recover
     * it, so a fragment built any other way shows an empty list and saves nothing.
     */
    var otherServer: ServiceSettings? = null

    private var keyValueList: RecyclerView? = null
    private var addButton: Button? = null
    private var backButton: Button? = null
    var adapter: OtherServiceKeyValueAdapter? = null
    var editDialog: AlertDialog? = null

    /**
     * These views are rebound each time the dialog opens, so the save and switch listeners always
     * read the dialog currently on screen.
     */
    var keyEditText: TextInputEditText? = null
    var valueEditText: TextInputEditText? = null
    var headerSwitch: Switch? = null

    /**
     * Holds the item the dialog is editing. For an add, it is a fresh SettingKeyValue that stays
     * outside `otherServer` until Save succeeds, so Cancel simply drops it.
     */
    var editingItem: SettingKeyValue? = null
    var isNew = false

    var deleteDialog: AlertDialog? = null

    companion object {
        val TAG = "OtherServiceKeyValueListFragment"
        @JvmName("tagFun") fun getTag() = TAG
        /**
         * Use this factory instead of the constructor, because it is the only place `otherServer`
         * is set before `onCreateView` reads it.
         */
        fun newInstance(mainActivity: MainActivity2?, mdOtherServer: ServiceSettings): OtherServiceKeyValueListFragment {
            val fragment = OtherServiceKeyValueListFragment()

            fragment.mainActivity = mainActivity
            fragment.otherServer = mdOtherServer

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onItemClick(mdOtherServerKeyAndValue: SettingKeyValue) {
        editingItem = mdOtherServerKeyAndValue
        showKeyValueDialog(/*isNew = */false)
    }

    /**
     * Builds a new dialog each call. With `newItem` true it starts from an empty item; otherwise
     * it edits the item left in `editingItem` by `onItemClick`.
     */
    private fun showKeyValueDialog(newItem: Boolean) {
        // Closes any earlier edit dialog first, because the shared edit-text fields are about to
        // point at the new dialog's views.
        editDialog?.dismiss()

        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity?.layoutInflater

        val dialogView = inflater?.inflate(R.layout.alert_add_new_key_value_other_service, null)

        builder.setView(dialogView)

        isNew = newItem
        if (newItem) {
            editingItem = SettingKeyValue()
        }

        editDialog = builder.create()

        dialogView?.findViewById<Button>(R.id.alertKeyValueBtnCancel)?.setOnClickListener {
            editDialog?.dismiss()
        }

        keyEditText = dialogView?.findViewById(R.id.alertKeyValueEtKey)
        valueEditText = dialogView?.findViewById(R.id.alertKeyValueEtValue)

        headerSwitch = dialogView?.findViewById(R.id.alertKeyValueSwitchInHeader)

        // если ключ нельзя изменять, то просто скрываем это поле
        val item = editingItem
        // The key field is hidden, but `keyEditText` is still filled below. Save therefore passes
        // the key check and writes the key back unchanged.
        if (item != null && !item.isCanEditKey) {
            // убираем с экрана это поле
            dialogView?.findViewById<TextView>(R.id.alertKeyValueTvKeyTitle)?.visibility = View.GONE
            dialogView?.findViewById<TextInputLayout>(R.id.alertKeyValueTilKey)?.visibility = View.GONE

        }

        keyEditText?.setText(editingItem?.key)
        var value = ""

        val itemType = editingItem?.type
        // Only the field that matches the item's type is shown. An unknown type, or no item,
        // leaves the value box empty.
        value = if ( itemType == ServiceSettings.TYPES.typeStringCode ) {
            editingItem?.valueString ?: ""
        } else if ( (itemType != null) && itemType == ServiceSettings.TYPES.typeIntCode ) {
            editingItem?.valueInt.toString()
        } else if ( (itemType != null) && itemType == ServiceSettings.TYPES.typeLongCode ) {
            editingItem?.valueLong.toString()
        } else ""

        valueEditText?.setText(value)
        headerSwitch?.isChecked = editingItem?.isInHeaders ?: false

        // Turning the header switch on is allowed only while the spinner is at position 0
        // ("String"). Otherwise the switch is turned back off and a toast explains why.
        headerSwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // если выбрали "записать в заголовок", то проверяем можно ли это сделать
                if ( dialogView?.findViewById<AppCompatSpinner>(R.id.alertKeyValueSpinnerType)?.selectedItemPosition == 0 ) {
                    // все OK, можем продолжать
                } else {
                    headerSwitch?.isChecked = false
                    if (context != null) {
                        context!!.toast(context?.getString(R.string.in_header_can_use_only_string) ?: "В заголовке можно использовать только String тип")
                    }
                }
            }
        }

        val typeNames = arrayListOf("String", "Int", "Long")
        val typeValues = arrayListOf(0, 1, 2)

        // `getPosition` finds the stored type code in [0, 1, 2]. For example, type 2 selects
        // position 2 ("Long"), and a code outside that list gives -1.
        val currentType = editingItem?.type ?: 0
        val typesAdapter = ArrayAdapter<Int>(context!!, android.R.layout.simple_spinner_item, typeValues)
        val spinnerPosition = typesAdapter.getPosition(currentType)

        val typeNamesAdapter = ArrayAdapter<String>(context!!, android.R.layout.simple_spinner_item, typeNames)
        // Определяем разметку для использования при выборе элемента
        typeNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        dialogView?.findViewById<AppCompatSpinner>(R.id.alertKeyValueSpinnerType)?.setAdapter(typeNamesAdapter)
        dialogView?.findViewById<AppCompatSpinner>(R.id.alertKeyValueSpinnerType)?.setSelection(spinnerPosition)

        // SPINNER listener
        dialogView?.findViewById<AppCompatSpinner>(R.id.alertKeyValueSpinnerType)?.onItemSelectedListener = object  : AdapterView.OnItemSelectedListener {
            // Mirrors the switch rule from the other side: picking Int or Long while the header
            // switch is on resets the spinner to String and shows a long toast.
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, position: Int, id: Long) {
                val typeValue = typeValues [ position ]
                // если выбрали, как тип, не String, а заголовок уже отмечен, то принудительно переключаем так, чтобы проверить это еще раз
                if (typeValue != 0) {
                    if (headerSwitch != null && headerSwitch!!.isChecked) {
                        dialogView?.findViewById<AppCompatSpinner>(R.id.alertKeyValueSpinnerType)?.setSelection(0)
                        if (context != null) {
                            context!!.longToast(context?.getString(R.string.if_select_in_header_then_can_use_string) ?: "Если выбрано в теле запроса, то можно использовать только String")
                        }
                    }
                }

                AppLog.logger.e(TAG, " SPINNER SELECTED ")
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.logger.e(TAG, " SPINNER onNothingSelected ")

            }
        }

        val saveButton = dialogView?.findViewById<Button>(R.id.alertKeyValueBtnSave)
        if (saveButton != null) {
            var btnName = ""
            // The same dialog serves both actions, so the Save button label switches between the
            // add text and the change text based on `isNew`.
            if ( this@OtherServiceKeyValueListFragment.isNew ) {
                btnName = context?.getString(R.string.add_to_blacklist_calls) ?: "Добавить"
            } else {
                btnName = context?.getString(R.string.profile_other_social_change) ?: "Изменить"
            }
            saveButton.text = btnName

            saveButton.setOnClickListener { view ->
                // проверяем возможно сам выбор типа или сама вводимое значение не соответствует выбираемому
                val headerCheck = headerSwitch?.isChecked ?: false
                // `headerCanUse` is false only when the switch is on and the spinner is not at
                // String. For example, switch on with Long selected blocks the save.
                val fieldType = typeValues[dialogView!!.findViewById<AppCompatSpinner>(R.id.alertKeyValueSpinnerType).selectedItemPosition]
                val inHeaderCanUseType = fieldType == 0
                val headerCanUse = !headerCheck || inHeaderCanUseType

                // Both fields must be non-empty. When the header rule also fails, the header toast
                // takes priority over the empty-field toast.
                val keyOk = keyEditText?.text.toString().length > 0
                val valueOk = valueEditText?.text.toString().length > 0
                if (keyOk && valueOk && headerCanUse ) {
                    var stringValue = ""
                    var intValue = 0
                    var longValue: Long = 0
                    var isCorrectInsertValue = true

                    // Parsing failures are caught here. For example, "12a" or "3000000000" typed
                    // as Int makes `toInt` throw and leads to the wrong-type toast. The same
                    // "3000000000" parses fine as Long.
                    try {
                        val selectedType = typeValues[dialogView!!.findViewById<AppCompatSpinner>(R.id.alertKeyValueSpinnerType).selectedItemPosition]
                        // STRING TYPE
                        if ( selectedType == ServiceSettings.TYPES.typeStringCode ) {
                            stringValue = valueEditText?.text.toString()
                        } else if ( selectedType == ServiceSettings.TYPES.typeIntCode ) {
                            intValue = valueEditText?.text.toString().toInt()
                        } else if ( selectedType == ServiceSettings.TYPES.typeLongCode ) {
                            longValue = valueEditText?.text.toString().toLong()
                        }
                    } catch (ex: Exception) {
                        isCorrectInsertValue = false
                    }
                    if (isCorrectInsertValue) {
                        // The item is written only after parsing succeeds. Only the value field
                        // for the chosen type is set, so the other value fields keep whatever they
                        // held before.
                        editingItem?.type = typeValues[dialogView!!.findViewById<AppCompatSpinner>(R.id.alertKeyValueSpinnerType).selectedItemPosition]
                        editingItem?.key = keyEditText?.text.toString()
                        val savedType = editingItem?.type
                        if ( savedType == ServiceSettings.TYPES.typeStringCode ) {
                            editingItem?.valueString = stringValue
                        } else if ( savedType == ServiceSettings.TYPES.typeIntCode ) {
                            editingItem?.valueInt = intValue
                        } else if ( savedType == ServiceSettings.TYPES.typeLongCode ) {
                            editingItem?.valueLong = longValue
                        }
                        editingItem?.isInHeaders = headerSwitch?.isChecked ?: false
                        editingItem?.isNeedInsert = false

                        // An edited item already sits in `customKeyValues` and was changed in
                        // place above, so only a new item needs to be added.
                        if ( this@OtherServiceKeyValueListFragment.isNew ) {
                            otherServer?.addKeyValue(editingItem!!)
                        }

                        // The adapter is refilled from the settings list itself, so the new or
                        // changed row appears after the dialog closes.
                        adapter?.updateItems(otherServer?.customKeyValues ?: arrayListOf())
                        editDialog?.dismiss()
                    } else {
                        if (context != null) {
                            context!!.longToast(context?.getString(R.string.insert_value_not_correct) ?: "Введенное значение не соответствует выбранному типу")
                        }
                    }
                } else if (headerCanUse == false) {
                    if (context != null) {
                        context!!.longToast(context?.getString(R.string.in_header_can_use_only_string) ?: "В заголовке можно использовать только String тип")
                    }
                } else {
                    if (context != null) {
                        context!!.longToast(context?.getString(R.string.need_insert_key_and_value) ?: "Требуется ввести ключ и значение" )
                    }
                }
            }
        }

        editDialog?.show()

    }

    override fun onItemDelete(mdOtherServerKeyAndValue: SettingKeyValue) {
        // Confirming removes this exact object from `customKeyValues` and refreshes the adapter.
        // Cancelling or dismissing leaves the list untouched.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context?.getString(R.string.accept_delete) ?: "Подтвердите удаление")
            .setMessage(context?.getString(R.string.you_realy_delete_key_and_value) ?: "Вы действительно хотите удалить этот ключ и значение?")
            .setCancelable(true)
            .setNegativeButton(context?.getString(R.string.cancel),
                { dialog, id ->
                    dialog.dismiss()
                }
            )
            .setPositiveButton(context?.getString(R.string.yes),
                { dialog, id ->
                    otherServer?.customKeyValues?.remove(mdOtherServerKeyAndValue)

                    adapter?.updateItems(otherServer?.customKeyValues ?: arrayListOf())
                    dialog.dismiss()
                }
            )
        deleteDialog = builder.create()
        deleteDialog?.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The activity supplies the toolbar with this screen's title, and its right button is
        // hidden here because this screen has no use for it.
        val headerView = mainActivity?.createToolbar(R.string.other_service_key_values, false)

        headerView?.findViewById<ImageButton>(R.id.rightButton)?.visibility = View.GONE

        rootView = inflater.inflate(R.layout.fragment_other_service_key_value_list, container, false)
        keyValueList = rootView?.findViewById(R.id.frg_other_service_key_value_list_rcclv_key_value)
        addButton = rootView?.findViewById(R.id.frg_other_service_key_value_list_btn_add_new_key_value)
        backButton = rootView?.findViewById(R.id.frg_other_service_key_value_list_btn_back)

        backButton?.setOnClickListener {
            fragmentManager?.popBackStack()
        }
        addButton?.setOnClickListener {
            showKeyValueDialog(/*isNew = */true)
        }

        adapter = OtherServiceKeyValueAdapter(this)

        keyValueList?.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        keyValueList?.adapter = adapter
        // A settings object with no list yet gets an empty RealmList plus its default entries.
        // This happens before the first `updateItems`, so the list is never null when shown.
        if (otherServer?.customKeyValues == null) {
            otherServer?.customKeyValues = RealmList()
            otherServer?.addDefaultKeyValues()
        }
        adapter?.updateItems(otherServer?.customKeyValues ?: arrayListOf())

        return rootView
    }

    /**
     * Both dialogs are closed on pause so that neither stays open past the fragment's visible
     * life.
     */
    override fun onPause() {
        super.onPause()

        deleteDialog?.dismiss()
        editDialog?.dismiss()
    }

}
