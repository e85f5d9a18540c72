/*
 * Shows stored third-party service settings in a RecyclerView, with one placeholder row whenever
 * there are none. loadItems pulls records from OtherServiceIntegration, splits them into single
 * ServiceSettings, marks each one through StateUpdater, and collects them back into items. Each
 * entry's version sets both the view type and the branch bind takes: 0 is the placeholder and 1 is
 * a service row. In a service row the switch flips isEnabled and saves the record unless isReady
 * is set, and a tap on the card is passed to the Listener.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.jetbrains.anko.toast
import io.reactivex.Observable

class OtherServiceAdapter(val listener: Listener) : RecyclerView.Adapter<OtherServiceAdapter.OtherServiceViewHolder>() {

    /**
     * This class never leaves the list empty: the constructor and loadItems add a version-0
     * placeholder when there are no services, so at least one row is always rendered.
     */
    var items: MutableList<ServiceSettings> = ArrayList()

    init {
        // Adds the placeholder before anything is loaded, so the first layout pass shows the
        // empty-state row instead of nothing.
        val emptyItem = ServiceSettings()
        emptyItem.version = 0
        items.add(emptyItem)
    }

    interface Listener {
        fun onServiceClick(mdOtherServer: ServiceSettings)
    }

    override fun onBindViewHolder(holder: OtherServiceViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        super.getItemViewType(position)
        // The view type is the item's version, so a placeholder with version 0 gives type 0 and
        // gets the empty layout in onCreateViewHolder.
        return items[position].version
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtherServiceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Only type 1 gets the service layout, and every other value, not just 0, inflates the
        // empty-state layout.
        return if (viewType == 1) {
            OtherServiceViewHolder(inflater.inflate(R.layout.item_other_service_list, parent, false))
        } else {
            OtherServiceViewHolder(inflater.inflate(R.layout.item_autoreply_empty, parent, false))
        }
    }

    fun loadItems() {
        val integration = OtherServiceIntegration()
        // Each emission from loadServices is treated as a whole list. It is split into single
        // settings, each is updated in place, and toList gathers them into one list for the
        // consumer.
        integration.loadServices()
            .flatMap(ListWrapper)
            .map(StateUpdater)
            .toList()
            .subscribe(Consumer<MutableList<ServiceSettings>> { response ->
                items.clear()
                // An empty result falls back to the placeholder. Otherwise the collected list
                // replaces items as a new reference instead of being copied into the cleared one.
                if (response.isEmpty()) {
                    val emptyItem = ServiceSettings()
                    emptyItem.version = 0
                    items.add(emptyItem)
                } else {
                    items = response
                }
            }, ErrorLogger)
    }

    /**
     * Load errors are only printed. Because clearing happens only in the success consumer, items
     * keeps what it held before the failure.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            t.printStackTrace()
        }
    }

    private object ListWrapper : Function<Any, Observable<ServiceSettings>> {
        override fun apply(response: Any): Observable<ServiceSettings> {
            // This is an unchecked cast, so the upstream value must be a List of ServiceSettings.
            // Otherwise the ClassCastException thrown here reaches ErrorLogger as an error.
            return toObservable(response as List<ServiceSettings>)
        }

        fun toObservable(response: List<ServiceSettings>): Observable<ServiceSettings> {
            return Observable.fromIterable(response)
        }
    }

    private object StateUpdater : Function<Any, ServiceSettings> {
        override fun apply(input: Any): ServiceSettings {
            val response = input as ServiceSettings
            updateState(response)
            return response
        }

        /**
         * Sets isReady when any custom key value has isNeedInsert, and then also sets selectedTab
         * to TYPES.intCode. If the list is null or has no such entry, isReady is false and
         * selectedTab is left unchanged. For example, entries with isNeedInsert false and then
         * true give isReady true.
         */
        private fun updateState(response: ServiceSettings): ServiceSettings {
            var isReady = false
            response.customKeyValues?.forEach { keyValue ->
                        if (keyValue.isNeedInsert) {
                            isReady = true
                            response.selectedTab = ServiceSettings.TYPES.intCode
                        }
                    }
            response.isReady = isReady;
            return response
        }
    }


    inner class OtherServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(mdOtherServer: ServiceSettings) {

            // Placeholder rows only have the empty-text view, so they must skip every service-row
            // lookup below.
            if (mdOtherServer.version == 0) {
                itemView.findViewById<TextView>(R.id.item_autoreply_empty_text).text = itemView.context?.getString(R.string.add_other_service_click_down)
                        ?: "Добавьте сторонний сервис.\nНажмите на кнопку: \n\"Добавить сервер\""
            } else {

                itemView.findViewById<TextView>(R.id.item_other_service_name).text = mdOtherServer.serviceName
                // The URL value and its label are hidden or shown together. Each branch sets both
                // explicitly because recycled views keep the visibility from their previous item.
                if(mdOtherServer.isHideUrl){
                    itemView.findViewById<TextView>(R.id.item_other_service_url).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.item_other_service_txtv_urll).visibility = View.GONE

                }else{
                    itemView.findViewById<TextView>(R.id.item_other_service_txtv_urll).visibility = View.VISIBLE
                    with(itemView.findViewById<TextView>(R.id.item_other_service_url)) {
                        visibility = View.VISIBLE
                        text = mdOtherServer.url
                    }
                }

                // isReady, as set by StateUpdater, shows the warning icon and blocks the switch
                // below.
                if(mdOtherServer.isReady){
                    itemView.findViewById<ImageView>(R.id.item_other_service_imgv_warning).visibility = View.VISIBLE
                }else{
                    itemView.findViewById<ImageView>(R.id.item_other_service_imgv_warning).visibility = View.GONE
                }
                with(itemView.findViewById<Switch>(R.id.item_other_service_switch_state)) {
                    isChecked = mdOtherServer.isEnabled
                    // A click listener is used instead of a checked-change listener, so setting
                    // isChecked during bind does not trigger a save.
                    setOnClickListener {
                        if(mdOtherServer.isReady){
                            // The Switch has already flipped itself on click, so this puts it back
                            // to the stored state and the toast explains why.
                            itemView.findViewById<Switch>(R.id.item_other_service_switch_state).isChecked = mdOtherServer.isEnabled
                            val context = itemView.context
                            // When selectedTab equals TYPES.intCode, StateUpdater found a key that
                            // needs a value. Any other tab gets the generic message.
                            if (mdOtherServer.selectedTab == ServiceSettings.TYPES.intCode) {
                                context.toast(context.getString(R.string.need_insert_value_for_required_key) ?: "Требуется заполнить значение для обязательного ключа")
                            } else {
                                context.toast(context.getString(R.string.need_another_action) ?: "Требуется какое либо действие")
                            }
                        }else{
                            val enabled = mdOtherServer.isEnabled
                            mdOtherServer.isEnabled = !enabled // обратное значение
                            // The model is flipped first and the switch is then set from it, which
                            // keeps the two in step.
                            itemView.findViewById<Switch>(R.id.item_other_service_switch_state).isChecked = mdOtherServer.isEnabled
                            if (mdOtherServer.isEnabled) {
                                /*Проверка включен модуль или нет*/
                                if (!PrefHelper.instance.getServiceFlag(PrefHelper.Key.INTEGRATION)) {
                                    PrefHelper.instance.setBooleanValue(PrefHelper.Key.INTEGRATION, true)
                                }
                            }
                            val integration = OtherServiceIntegration()
                            // The save result only chooses which toast is shown. The model keeps
                            // the new isEnabled even when saving fails.
                            integration.saveServiceRecord(mdOtherServer)
                                .subscribe({ isSaved ->
                                    val context = itemView.context
                                    context.toast(context.getString(R.string.updated) ?: "Обновлено")
                                }, {
                                    val context = itemView.context
                                    context.toast(context.getString(R.string.error_updated_state) ?: "Ошибка обновления состояния")
                                })
                        }

                    }
                }

                with(itemView.findViewById<CardView>(R.id.item_other_service_card)) {
                    // A tap on the card sends this row's own settings object to the Listener.
                    setOnClickListener { listener.onServiceClick(mdOtherServer) }
                }
            }
        }

    }

}
