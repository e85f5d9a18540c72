/*
 * Lists auto-reply clients, which are AutoReplyRule objects imported as ChatBotCommands, in a
 * RecyclerView. Each row shows a name, a number or a group label, and an ignore checkbox.
 * loadClients fetches the list through AutoReplyContactInfoUtils and ClientPairMapper and, when
 * the status code is 1, replaces clients with that list in reverse order. Ticking the checkbox
 * writes isIgnored onto the item, saves it off the main thread and calls onChangesSaved on the
 * main thread. Tapping a row calls onClientSelected; both callbacks go to the listener given at
 * construction.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.autoReplyClients

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule as ChatBotCommands
import com.syvarix.syvarix.utils.AppLogger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Адаптер заполнения RecyclerView списка клиентов автоответчика с отметкой игнорирования автоответа.
 * @listener Слушатель клиентов
 * */
internal class AutoReplyClientAdapter(var listener:OnClientActionListener):
        RecyclerView.Adapter<AutoReplyClientAdapter.ClientViewHolder>(){

    /**Слушатель изменения и выбора клиента*/
    interface OnClientActionListener{
        /**Вызывается после сохранения изменений клиента*/
        fun onChangesSaved()
        /**Вызывается при выборе клиента*/
        fun onClientSelected(client: ChatBotCommands)
    }
    /**Метка для ошибок.*/
    val logTag = "AutoReplyClientListAdapter"

   /**
    * Backing list for getItemCount and onBindViewHolder; loadClients replaces its whole content.
    */
   internal var clients: MutableList<ChatBotCommands>  = arrayListOf()

    override fun getItemCount(): Int = clients.size


    override fun onBindViewHolder(holder: ClientViewHolder, position: Int) {
        val item = clients[position]
        holder.nameView.text = item.contactName

        if (item.isGroup){
            holder.numberView.text = holder.itemView.context.getString(R.string.reply_contact_this_group)?:"Группа"
        }
        else{
            holder.numberView.text = item.contactNumber
        }

        // Set on every bind because holders are reused; without it a recycled row would show the
        // previous client's ignore state.
        holder.ignoreCheckBox.isChecked = item.isIgnored

        // A click listener is used, so setting isChecked above during binding does not start a
        // save.
        holder.ignoreCheckBox.setOnClickListener {
             val ignore = item.isIgnored
                // The flag changes in memory before the save; the error branch only logs, so on
                // failure the item and checkbox keep the new value.
                item.isIgnored = holder.ignoreCheckBox.isChecked
            val nIgnore = item.isIgnored

            // The update runs on the computation scheduler and is observed on the main thread, so
            // onChangesSaved runs on the UI thread.
            AutoReplyContactInfoUtils.instance.updateContact(item)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
            listener.onChangesSaved()
        },{
            it?.printStackTrace()
            AppLogger.logError(logTag+".update",it)
        })
        }

        // The lambda captures the item from this bind, so a rebind of the holder swaps in the new
        // client.
        holder.itemView.setOnClickListener {
            listener.onClientSelected(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout params from the XML apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_autoreply_contact_list,parent,false)
           return ClientViewHolder(view)
    }

    /**Заполняет массив*/
    fun loadClients(){

        // If loadContacts returns null, the safe calls skip the whole chain and nothing loads; no
        // schedulers are set, so the callback runs on whatever thread the source emits on.
        AutoReplyContactInfoUtils.instance.loadContacts()?.map(ClientPairMapper)?.subscribe({ use->
        if (use.first == 1){
            // This branch runs only when the pair's first value is 1; any other value leaves
            // clients as they were.
            if (clients.isNotEmpty())
                clients.clear()
            // asReversed gives a reversed view, so a source of A, B, C is listed as C, B, A; a
            // null second value leaves the list empty after the clear.
            use.second?.asReversed()?.let{ data-> clients.addAll(data) }
            notifyDataSetChanged()
                               }
                                                                         },{err->err?.printStackTrace()
            AppLogger.logError(logTag+".update",err)
                                                                                                })

    }

    /**Класс ViewHolder списка*/
    inner class ClientViewHolder(viewIsHolder:View):RecyclerView.ViewHolder(viewIsHolder)
    {   /**Root view*/
        private var itemRoot = viewIsHolder
        /**Наименование контакта из контактной книжки, если контакт есть, или наименование клиента.*/
        internal val nameView = viewIsHolder.findViewById<TextView>(R.id.txt_autorep_contact_item_name)
        /**Номер контакта, из контактной книжки, если контакт есть, или номер других данных клиента.
         * Если сообщение пришло из Группы то выводится этот текст.*/
        internal val numberView = itemRoot.findViewById<TextView>(R.id.txt_autorep_contact_item_number)
        /**Флажок игнорирования автоответа для клиента.*/
        internal val ignoreCheckBox = itemRoot.findViewById<CheckBox>(R.id.swt_autorep_contact_item_isignore)

    }
}
