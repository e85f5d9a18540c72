/*
 * Feeds a RecyclerView with the editable key/value settings of another service, and shows a single
 * placeholder row when none are editable. Each item's version field also serves as its view type:
 * 0 marks the placeholder and 1 a key/value card. Taps and delete presses are passed to the
 * Listener. The adapter never edits its own list, so changes only appear after the caller passes a
 * new list to updateItems.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.otherservice.ServiceSettings.TYPES

/**
 * Адаптер для списка ключей и значений другого сервиса
 */
@Suppress("DEPRECATION")
class OtherServiceKeyValueAdapter(val listener: Listener) :
    RecyclerView.Adapter<OtherServiceKeyValueAdapter.ViewHolder>() {
    /**
     * The list starts with one placeholder entry (version 0), so the hint row shows before any
     * data arrives.
     */
    private var items: MutableList<SettingKeyValue> = mutableListOf(SettingKeyValue().apply { version = 0 })

    /**
     * Callbacks receive the bound SettingKeyValue. After a deletion, the caller must call
     * updateItems for the row to disappear.
     */
    interface Listener {
        fun onItemClick(item: SettingKeyValue)
        fun onItemDelete(item: SettingKeyValue)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Only view type 1 gets the card layout; every other type, including the placeholder's 0,
        // gets the empty layout.
        val layoutId = if (viewType == 1) R.layout.item_other_service_key_value else R.layout.item_autoreply_empty
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        // The item's version is returned as its view type, so it has to agree with the version ==
        // 0 check in bind.
        return items[position].version
    }

    /**
     * Only entries with isCanEditKeyValue are kept. If none remain, the placeholder is shown
     * instead.
     */
    fun updateItems(mtbKeyValueNew: List<SettingKeyValue>) {
        // For example, three entries with one editable give a one-row list, while zero editable
        // entries fall back to the placeholder.
        val editable = mtbKeyValueNew.filter { it.isCanEditKeyValue }
        if (editable.isEmpty()) {
            this.items = mutableListOf(SettingKeyValue().apply { version = 0 })
        } else {
            this.items = editable.toMutableList()
        }
        // The whole list is refreshed because both its contents and its size may change.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(mtbKeyValue: SettingKeyValue) {
            // A placeholder row gets only its hint text and no click handlers.
            if (mtbKeyValue.version == 0) {
                val tvAddSetting: TextView = itemView.findViewById(R.id.item_autoreply_empty_text)

                // When there is no context, the literal Russian text is used instead of the
                // resource.
                tvAddSetting.text = itemView.context?.getString(R.string.add_key_values) ?: "Добавьте ключи и значения"
            } else {
                val item: CardView? = itemView.findViewById(R.id.item_other_service_key_value_card)
                item?.setOnClickListener {
                    listener.onItemClick(mtbKeyValue)
                }

                itemView.findViewById<TextView>(R.id.item_other_service_key_value_txtv_key).apply {
                    this.text = mtbKeyValue.key
                }

                // Value text depends on the type code, and an unknown code shows the "not set"
                // string. Any exception gives an empty string, which can then turn on the warning
                // icon below.
                val value = try {
                    when (mtbKeyValue.type) {
                        TYPES.typeStringCode -> mtbKeyValue.valueString ?: ""
                        TYPES.typeIntCode -> "${mtbKeyValue.valueInt}"
                        TYPES.typeLongCode -> "${mtbKeyValue.valueLong}"
                        else -> itemView.context?.getString(R.string.not_setted) ?: "Не задано"
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    ""
                }

                itemView.findViewById<TextView>(R.id.item_other_service_key_value_txtv_value).apply {
                    this.text = value
                }

                itemView.findViewById<TextView>(R.id.item_other_service_key_value_txtv_type_value).apply {
                    // The type label checks the same three codes as the value text above, so the
                    // two stay consistent.
                    this.text = when (mtbKeyValue.type) {
                        TYPES.typeStringCode -> TYPES.typeStringName
                        TYPES.typeIntCode -> TYPES.typeIntName
                        TYPES.typeLongCode -> TYPES.typeLongName
                        else -> itemView.context?.getString(R.string.not_setted) ?: "Не задано"
                    }
                }

                // The isInHeaders flag is shown as yes or no text.
                if (mtbKeyValue.isInHeaders) {
                    itemView.findViewById<TextView>(R.id.item_other_service_key_value_txtv_in_header).apply {
                        this.text = itemView.context?.getString(R.string.yes) ?: "Да"
                    }
                } else {
                    itemView.findViewById<TextView>(R.id.item_other_service_key_value_txtv_in_header).apply {
                        this.text = itemView.context?.getString(R.string.no) ?: "Нет"
                    }
                }

                // The button is looked up with ?., so a layout without it simply gets no delete
                // handler.
                itemView.findViewById<ImageButton>(R.id.item_other_service_key_value_btn_delete)?.apply {
                    this.setOnClickListener {
                        listener.onItemDelete(mtbKeyValue)
                    }
                }

                val ivNecessarily: ImageView = itemView.findViewById<ImageView>(R.id.item_other_service_key_value_imgv_warn)

                // The icon shows only for required entries whose shown value is empty, such as a
                // string entry with a null valueString. The else branch hides it again because
                // holders are recycled.
                if (mtbKeyValue.isNeedInsert && value.isEmpty()) {
                    ivNecessarily.visibility = View.VISIBLE
                } else {
                    ivNecessarily.visibility = View.GONE
                }
            }
        }
    }
}
