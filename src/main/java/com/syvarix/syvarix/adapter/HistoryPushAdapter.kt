/*
 * Shows a history of push records as a RecyclerView list, newest first. Building the adapter
 * starts loadPushes, which fetches all records from OneSignalCheckDubleUtils, swaps in a sorted
 * copy and redraws the list; errors are printed and sent to ErrorReporter. Each row shows the
 * phone, message, receive, planned and sent times, a source label from note, and a status label
 * from the numeric status code. A button shows or hides the row's status history, and the record's
 * isRead field holds whether it is open. getItemCount also tells the HistoryView whether to show
 * its refreshing state.
 */
package com.syvarix.syvarix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.messaging.messenger.MessengerRecord
import com.syvarix.syvarix.ui.fragment.history.HistoryView
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.OneSignalCheckDubleUtils
import org.joda.time.DateTime

class HistoryPushAdapter(private val historyView: HistoryView) :

    RecyclerView.Adapter<HistoryPushAdapter.HistoryPushViewHolder>() {
    private val logTag = "HistoryPushAdapter"
    //коды статусов пуша
    companion object {
        val scheduledStatus = 1
        val messengerOpenedStatus = 2
        val vasapSentStatus = 4
        val viberSentStatus = 5
        val vasapNotFoundStatus = 7
        val viberNotFoundStatus = 8
        val vasapViberNotFoundStatus = 9
        val vasapViberNotFoundSmsStatus = 10
        val vasapNotFoundSmsStatus = 11
        val viberNotFoundSmsStatus = 12
        val fileSentViaVasapStatus = 13
        val vasapOpenedStatus = 15
        val vasapOpenedFileStatus = 16
        val vasapOpenedNoFileStatus = 17
        val noSecretCodeStatus = 18
        val ignoredNumberStatus = 19
        // the error OneSignalUtils records for a pushed number that is in the ignore list
        val TYPE_ERROR = ignoredNumberStatus
    }
    /**
     * Only loadPushes replaces this list, with a new sorted copy; getItemCount and
     * onBindViewHolder read whatever list is current.
     */
    var items = mutableListOf<MessengerRecord>()

    /**
     * Loading starts during construction, so historyView must already accept setRefreshing calls
     * by the time results arrive and getItemCount runs.
     */
    init {
        loadPushes()
    }
    /**
     * RecyclerView calls this often, so setRefreshing runs on each call: true while the list has
     * items, false when it is empty.
     */
    override fun getItemCount(): Int {
        if (items.isNotEmpty()) {
            historyView.setRefreshing(true)
        } else {
            historyView.setRefreshing(false)
        }
        return items.size
    }

    override fun onBindViewHolder(holder: HistoryPushViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryPushViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rcclv_history_integrationpush, parent, false)
        return HistoryPushViewHolder(v)
    }

    inner class HistoryPushViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(amoPush: MessengerRecord) {
            //телефон
            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushNumber).apply {
                text = amoPush.phone
            }

            //текст
            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushText).apply {
                text = amoPush.message
            }

            //дата + время получения
            val date = DateTime(amoPush.timestamp).toString("dd MMMM yyyy HH:mm:ss")
            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushDate)?.apply{
                text = date
            }

            //время запланированной отсылки
            val startTimeText = if (amoPush.startTime != 0L) {
                DateTime(amoPush.startTime!!).toString("dd MMMM yyyy HH:mm:ss")
            } else {
                itemView.context.getString(R.string.not_planned)
            }
            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushStartTime)?.apply{
                text = startTimeText
            }

            //время отсылки
            val endTimeText = if (amoPush.endTime != 0L) {
                DateTime(amoPush.endTime!!).toString("dd MMMM yyyy HH:mm:ss")
            } else {
                itemView.context.getString(R.string.not_send)
            }
            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushEndTime)?.apply{
                text = endTimeText
            }

            // A null note is labelled "API". Notes "0" to "4" map to fixed labels. Any other value
            // shows the unknow_from_push string followed by the raw note, so a note of "7" shows
            // that string plus " 7".
            val source = when (amoPush.note) {
                null -> "API"
                "0" -> "AMO Sms и Whatsapp"
                "1" -> "AMO Whatsapp"
                "2" -> "AMO Whatsapp Business"
                "3" -> "AMO Viber"
                "4" -> "AMO SMS"
                else -> "${itemView.context.getString(R.string.unknow_from_push)} ${amoPush.note}"
            }
            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushSource)?.apply{
                text = source
            }

            //статус отправки
            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushStatus)?.apply{
                text = "Не известно"
            }
            // Codes not listed here, such as 20, fall to the else label. The ignore-list code
            // takes its text from resources, while the others use fixed strings.
            val status = when (amoPush.status) {
                -1 -> "Не известно"
                0 -> "Пуш принят"
                scheduledStatus -> "Запланировано"
                messengerOpenedStatus -> "Открыт мессенджер"
                3 -> "Мессенджер отправил"
                vasapSentStatus -> "Васап отправил"
                viberSentStatus -> "Вайбер отправил"
                6 -> "СМС отправил"
                vasapNotFoundStatus -> "Васап не найден"
                viberNotFoundStatus -> "Вбр не найден"
                vasapViberNotFoundStatus -> "Васап и Вайбер не найдены"
                vasapViberNotFoundSmsStatus -> "Васап и Вайбер НЕ найдены, будет отправлена СМС"
                vasapNotFoundSmsStatus -> "Васап НЕ найден, будет отправлена СМС"
                viberNotFoundSmsStatus -> "Вайбер НЕ найден, будет отправлена СМС"
                fileSentViaVasapStatus -> "Отправлен файл по васап"
                14 -> "Открытие вайбера"
                vasapOpenedStatus -> "Открытие васапа"
                vasapOpenedFileStatus -> "Открытие васапа с файлом"
                vasapOpenedNoFileStatus -> "Открытие васапа с без файла"
                noSecretCodeStatus -> "Нет секретного кода!"
                ignoredNumberStatus -> itemView.context.getString(R.string.number_in_ignorlist)
                else -> "Статус не известен"
            }
            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushStatus)?.apply {
                text = status
            }

            itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushStatusHistory).apply {
                text = amoPush.label
            }

            //показ истории статусов
            if (amoPush.isRead) {
                itemView.findViewById<Button>(R.id.txtvItemRcclvHistoryPushShowStateHistory).text = "  скрыть"
                itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushStatusHistory).visibility = View.VISIBLE
            } else {
                itemView.findViewById<Button>(R.id.txtvItemRcclvHistoryPushShowStateHistory).text = "  показать"
                itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushStatusHistory).visibility = View.GONE
            }

            // A click flips the flag on the record and updates only this row's views. No adapter
            // notify is needed because the layout changes in place.
            itemView.findViewById<Button>(R.id.txtvItemRcclvHistoryPushShowStateHistory).setOnClickListener {
                amoPush.isRead = !amoPush.isRead
                if (amoPush.isRead) {
                    itemView.findViewById<Button>(R.id.txtvItemRcclvHistoryPushShowStateHistory).text = "  скрыть"
                    itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushStatusHistory).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<Button>(R.id.txtvItemRcclvHistoryPushShowStateHistory).text = "  показать"
                    itemView.findViewById<TextView>(R.id.txtvItemRcclvHistoryPushStatusHistory).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Each successful load replaces the whole list and calls notifyDataSetChanged, so every row is
     * rebound. On error, the report uses the tag "HistoryPushAdapter.update".
     */
    fun loadPushes() {
        OneSignalCheckDubleUtils.getInstance().getAllPushes().subscribe({
            items = it.sortedWith(DescendingDateComparator()).toMutableList()
            notifyDataSetChanged()
        }, { e ->
            e?.printStackTrace()
            val tag = "$logTag.update"
            ErrorReporter.report(tag,e)
        })
    }

    /**
     * The type parameter T is not checked, and each argument is cast to MessengerRecord. Passing
     * any other type throws ClassCastException.
     */
    class DescendingDateComparator<T> : java.util.Comparator<T> {
        override fun compare(o: T, o1: T): Int {
            val timestampO = (o as MessengerRecord).timestamp
            val timestampO1 = (o1 as MessengerRecord).timestamp
            // The arguments are swapped to sort in descending order. With timestamps 100 and 200,
            // compare(record100, record200) returns compareValues(200, 100), which is positive, so
            // the record with 200 comes first.
            return compareValues(timestampO1, timestampO)
        }
    }

}
