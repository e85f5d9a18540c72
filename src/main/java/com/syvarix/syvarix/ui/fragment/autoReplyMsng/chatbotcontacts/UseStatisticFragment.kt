/*
 * Shows auto-reply usage statistics from the stored reply history, either overall or for one
 * chosen rule, within a date range. onCreate starts loading the full history, and each result goes
 * to computeStatistics. That method fills either the overall card or the per-reply card and sets
 * selectedNumbers, sentCountText, singleSentCountText and statisticsSummary, which the number-list
 * buttons pass on. The date pickers set timeFilterStart and timeFilterEnd, the reply editor
 * reports a choice through onReplySelected, and confirm, reset and onReplySelected call
 * loadFilteredHistory to query the chosen reply's history for that period. loadingDialog is shared
 * by both loads and filterDialog by both date pickers, and initViews must run after inflation
 * because every view field comes from rootView.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.chatbotcontacts

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyHistoryMsgUtils
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply.CreateEditAutoReplyFragment2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3.MultiReplyUtils
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.GregorianCalendar

import org.jetbrains.anko.toast
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import io.reactivex.schedulers.Schedulers

/**
 * Implements the editor's listener so that a reply picked in CreateEditAutoReplyFragment2 arrives
 * in onReplySelected; the ignore-list callback does nothing here.
 */
class UseStatisticFragment : Fragment(), CreateEditAutoReplyFragment2.CreateEditAutoReplyListener {
    private var mainActivity: MainActivity2? = null
    private var rootView: View? = null
    /**
     * When non-null, computeStatistics fills the per-reply card and loadAllHistory follows up with
     * loadFilteredHistory; Factory.create may set it before the view exists.
     */
    var selectedReply: AutoReplyRule2? = null
    /**
     * Progress dialog of the load in flight; each load replaces it, and success, error and onPause
     * dismiss it.
     */
    var loadingDialog: AlertDialog? = null
        private set
    private var showHideFilterButton: Button? = null
    private var filterLayout: LinearLayout? = null
    /**
     * Shared by both date pickers: a tap opens a picker only while no other picker dialog is
     * showing.
     */
    var filterDialog: AlertDialog? = null

    private var timeStartView: TextView? = null
    private var timeEndView: TextView? = null
    private var selectReplyButton: Button? = null
    private var replyCardView: CardView? = null
    private var replyInputText: TextView? = null
    private var replyOutText: TextView? = null
    private var closeReplyCardButton: ImageButton? = null
    private var filterConfirmButton: Button? = null
    private var filterDropButton: Button? = null

    private var statCard: CardView? = null
    private var countAllSentText: TextView? = null
    private var countUserRecText: TextView? = null
    private var countReplyHaveText: TextView? = null
    private var countReplyOneSendText: TextView? = null
    private var showNumberButton: Button? = null

    private var useReplyCard: CardView? = null
    private var useReplySentCountText: TextView? = null
    private var useReplyUserCountText: TextView? = null
    private var useReplyUniqueUserCountText: TextView? = null
    private var useReplyShowNumberButton: Button? = null

    /**
     * Epoch milliseconds bounding the query; initViews starts them at defaultStartTime and now,
     * and the pickers set them to local midnight of the chosen day.
     */
    var timeFilterStart: Long = 0
    var timeFilterEnd: Long = 0

    /**
     * 1 from bindFilterListeners until the first list of replies arrives, then 2; the current
     * value is handed to the reply editor when it opens.
     */
    var statMode: Int = 0
    private var replyEditor: CreateEditAutoReplyFragment2? = null
    /**
     * Filled from MultiReplyUtils; its size appears in the overall card and in statisticsSummary.
     */
    private var replies: List<AutoReplyRule2>? = ArrayList()
    /**
     * Fixed epoch-millisecond lower bound, used as the start picker's minimum and as the start
     * value after init or reset.
     */
    private val defaultStartTime: Long = 1496642743587;

    var historyList: List<AutoReplyMessage>? = ArrayList();
    var filteredHistoryList: List<AutoReplyMessage>? = ArrayList();
    /**
     * Distinct numbers from the last computeStatistics, handed to NumberListChatBotFragment;
     * updateReplyCard sets it to null, so the buttons show the empty-list toast until new
     * statistics arrive.
     */
    var selectedNumbers: ArrayList<String>? = null
        private set
    /**
     * Count of messages in the last computed list, "-" until the first result.
     */
    var sentCountText: String = "-"
        private set
    /**
     * Once-count for the chosen reply as text; only the per-reply branch updates it.
     */
    var singleSentCountText: String = "-"
        private set
    /**
     * Export text, built only by the overall branch.
     */
    var statisticsSummary: String = ""
        private set

    /**
     * Fills one of the two statistic cards from a history list. Both branches count keys seen
     * exactly once with a pair of lists: the first takes a key at its first sighting, the second
     * at its second sighting, so a key adds 1 the first time, subtracts 1 the second time and is
     * ignored after that.
     */
    private fun computeStatistics(mtbForGetInfo: List<AutoReplyMessage>) {
        sentCountText = mtbForGetInfo.size.toString()
        if (selectedReply != null) {
            val mtbkUniqueNumberList = ArrayList<String>()
            val mtbkNumberList = ArrayList<String>()
            var resultCount = 0
            for (f in mtbForGetInfo) {
                // A record matches a stored number by its numberAdress or its nameAdress, but only
                // numberAdress is stored. Example: addresses A, B, A, C, A give +1, +1, -1, +1, 0,
                // so resultCount is 2 (B and C) while the unique list holds 3.
                val stringExist = mtbkUniqueNumberList.firstOrNull { it == f.numberAdress || it == f.nameAdress }
                if (stringExist == null || stringExist.isEmpty()) {
                    f.numberAdress?.let { mtbkUniqueNumberList.add(it) }
                    resultCount++
                } else {
                    val stringExistList = mtbkNumberList.firstOrNull { it == f.numberAdress || it == f.nameAdress }
                    if (stringExistList == null || stringExistList.isEmpty()) {
                        f.numberAdress?.let { mtbkNumberList.add(it) }
                        resultCount--
                    }
                }
            }

            selectedNumbers = mtbkUniqueNumberList
            singleSentCountText = resultCount.toString()
            // Selecting a reply swaps the overall card for the per-reply card.
            statCard?.visibility = View.GONE
            useReplyCard?.visibility = View.VISIBLE
            useReplySentCountText?.text = sentCountText
            useReplyUserCountText?.text = mtbkUniqueNumberList.size.toString()
            useReplyUniqueUserCountText?.text = resultCount.toString()
        } else {
            // Вычисляю количество уникальных id
            val mtbkUnicAutoReplyMsgIDList = ArrayList<String>()
            val mtbkAutoReplyMsgIDList = ArrayList<String>()
            var resultAutoReplyMsgCount = 0

            val mdAutoReplyMsgOutMSGInfoNow: ArrayList<AutoReplyMessage> = ArrayList()
            val mdAutoReplyMsgOutMSGInfoNowNextily: ArrayList<AutoReplyMessage> = ArrayList()

            for (f in mtbForGetInfo) {

                //Проверка количества ответов
                if (mdAutoReplyMsgOutMSGInfoNow.firstOrNull() == null) {
                    mdAutoReplyMsgOutMSGInfoNow.add(f)
                } else {
                    if (mdAutoReplyMsgOutMSGInfoNowNextily.isEmpty()) {
                        mdAutoReplyMsgOutMSGInfoNowNextily.add(f)
                    }
                }

                //Подсчет возвращаю всех ответов, однократных ответов
                val stringExist = mtbkUnicAutoReplyMsgIDList.firstOrNull { it == f.autoreplyMsgId }
                // Same first/second-sighting scheme keyed by autoreplyMsgId, so
                // resultAutoReplyMsgCount ends as the number of reply ids that occur exactly once;
                // ids A, A, B give 1.
                if (stringExist == null || stringExist.isEmpty()) {
                    f.autoreplyMsgId?.let { mtbkUnicAutoReplyMsgIDList.add(it) }
                    resultAutoReplyMsgCount++
                } else {
                    val stringExistList =
                        mtbkAutoReplyMsgIDList.firstOrNull { it == f.autoreplyMsgId }
                    if (stringExistList == null || stringExistList.isEmpty()) {
                        f.autoreplyMsgId?.let { mtbkAutoReplyMsgIDList.add(it) }
                        resultAutoReplyMsgCount--
                    }
                }

            }

            //Считаю пользователей
            val mtbkUniqueUsers = ArrayList<String>()
            val mtbkUniqueUser = ArrayList<String>()
            for (f in mtbForGetInfo) {
                // Collects distinct numbers as in the per-reply branch; only mtbkUniqueUsers feeds
                // the result and the summary, and no once-count is made here.
                var stringExist = mtbkUniqueUsers.firstOrNull { it == f.numberAdress || it == f.nameAdress }
                if (stringExist == null || stringExist.isEmpty()) {
                    f.numberAdress?.let { mtbkUniqueUsers.add(it) }
                } else {
                    val stringExistList = mtbkUniqueUser.firstOrNull { it == f.numberAdress || it == f.nameAdress }
                    if (stringExistList == null || stringExistList.isEmpty()) {
                        f.numberAdress?.let { mtbkUniqueUser.add(it) }
                    }
                }
            }
            //Полученные данные
            selectedNumbers = mtbkUniqueUsers
            statCard?.visibility = View.VISIBLE
            useReplyCard?.visibility = View.GONE

            // The resource string takes four arguments in this order: reply count, messages sent,
            // distinct users, replies sent once. The literal fallback is used only when the
            // fragment has no context.
            statisticsSummary = context?.getString(
                    R.string.text_for_export_reply_stat,
                    replies?.size.toString(),
                    sentCountText,
                    mtbkUniqueUsers.size.toString(),
                    resultAutoReplyMsgCount.toString()
            ) ?: "Всего АвтоОтветов: ${replies?.size}\n" +
                "Всего отправлено сообщений: ${sentCountText}\n" +
                "Всего пользователей получивших АвтоОтветы: ${mtbkUniqueUsers.size}\n" +
                "АвтоОтветов отправленных один раз: ${resultAutoReplyMsgCount}"
            // countReplyHaveText is not set here; the replies subscription in bindFilterListeners
            // keeps it current.
            countAllSentText?.text = sentCountText
            countUserRecText?.text = mtbkUniqueUsers.size.toString()
            countReplyOneSendText?.text = resultAutoReplyMsgCount.toString()
        }
    }

    fun setLoadingState(isLoading: Boolean) {
    }

    /**
     * Loads every history record regardless of filters and computes the overall statistics or,
     * with a preselected reply, loads its filtered history. Called once from the creation callback.
     */
    private fun loadAllHistory() {
        // context!! requires an attached fragment, which holds when onCreate runs.
        loadingDialog = AlertDialogUtils
                        .showProgressDialog(
                                context!!, context?.getString(R.string.loading_history)
                                        ?: "Загрузка истории...")


        AppLog.logger.e("AutoRepUseStatFrg", " - fLoadAllHistory - ")
        val autoRepHistoryUtilsD = AutoReplyHistoryMsgUtils.SharedInstance.getInstance()

        // History is read on the computation scheduler and delivered on the main thread, where the
        // view fields can be touched.
        autoRepHistoryUtilsD.getAllHistory()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    AppLog.logger.e("AutoRepUseStatFrg", " - найдено ${it.size} историй - ")
                    historyList = it
                    setLoadingState(true)
                    // With a preselected reply, the full list is stored but not shown; the
                    // per-reply numbers come from the filtered query instead.
                    if (selectedReply == null)
                        computeStatistics(historyList!!)
                    // The first dialog is dismissed before loadFilteredHistory opens a new one and
                    // overwrites loadingDialog. The other order would close the new dialog at once
                    // and leave the first one open.
                    if (loadingDialog != null)
                        loadingDialog!!.dismiss()
                    if (selectedReply != null)
                        loadFilteredHistory()
                }, { error ->
                    AppLog.logger.e("AutoRepUseStatFrg", " - Error ${error.message} - ")
                    error.printStackTrace()
                    if (loadingDialog != null)
                        loadingDialog!!.dismiss()
                })
    }

    /**
     * Queries the history of selectedReply (its uuid is null when none is chosen) from
     * timeFilterStart to the end of the day holding timeFilterEnd, and passes the result to
     * computeStatistics. Confirm, reset, onReplySelected and loadAllHistory call it.
     */
    private fun loadFilteredHistory() {
        loadingDialog = AlertDialogUtils
                        .showProgressDialog(
                                context!!, context?.getString(R.string.loading_history)
                                        ?: "Загрузка истории...")

        AppLog.logger.e("AutoRepUseStatFrg", " - fLoadFilterHistory - ")

        val startDateformatter = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yyyy")
        startDateformatter.print(timeFilterStart)

        val endDateformatter = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy" + "dd.MM.yyyy")
        endDateformatter.print(timeFilterEnd)

        // Moves the end to the midnight that starts the next day, in the default time zone, so the
        // whole chosen day is included: an end of midnight on day 5, or 14:30 on day 5, both
        // become midnight of day 6.
        val endDateformatterLong = DateTime(timeFilterEnd).plusDays(1).withTimeAtStartOfDay().millis

        endDateformatter.print(endDateformatterLong)

        val autoRepHistoryUtilsD = AutoReplyHistoryMsgUtils.SharedInstance.getInstance()
        autoRepHistoryUtilsD.getHistoryForPeriod(selectedReply?.uuid, timeFilterStart, endDateformatterLong)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AppLog.logger.e("AutoRepUseStatFrg", " - найдено ${it?.size} историй - ")
                filteredHistoryList = it
                // Every result replaces both the stored list and the visible counts; which card is
                // filled depends on selectedReply when the result arrives.
                computeStatistics(filteredHistoryList!!)
                if (loadingDialog != null)
                    loadingDialog!!.dismiss()
            }, { error ->
                AppLog.logger.e("AutoRepUseStatFrg", " - Error ${error.message} - ")
                error.printStackTrace()
                if (loadingDialog != null)
                    loadingDialog!!.dismiss()
            })
    }

    /**
     * Wires the two date pickers and the reply picker, and subscribes to the reply list that feeds
     * both the editor and the overall card.
     */
    private fun bindFilterListeners() {
        timeStartView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Opens only while no picker dialog is showing, so repeated taps do not stack
                // dialogs.
                if (filterDialog == null || !filterDialog!!.isShowing) {
                    val builder = AlertDialog.Builder(context!!)

                    val startTimePicker = DatePicker(context)

                    // An unset end of 0 would give a maximum date below the picker's minimum, so
                    // it becomes now first.
                    if (timeFilterEnd == 0L) {
                        timeFilterEnd = DateTime.now().millis
                    }
                    val startDateformatter = DateTimeFormat.forPattern("dd.MM.yyyy")
                    val strTimeFilterEnd = startDateformatter.print(timeFilterEnd)
                    val timeFilterNow = DateTime.now().millis
                    val strTimeFilterNow = startDateformatter.print(timeFilterNow)

                    //Устанавливаю минимум на 1496642743587
                    startTimePicker.minDate = defaultStartTime
                    // The start cannot pass the chosen end.
                    startTimePicker.maxDate = timeFilterEnd
                    builder.setView(startTimePicker)
                    builder.setTitle(
                            context?.getString(R.string.dialog_select_start_date_search)
                                    ?: "Выберите дату начала поиска"
                    )
                    builder.setPositiveButton(context?.getString(R.string.select)
                            ?: "Выбрать",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    val day: Int
                                    val month: Int
                                    val year: Int
                                    year = startTimePicker.year
                                    month = startTimePicker.month
                                    day = startTimePicker.dayOfMonth
                                    // DatePicker months run from 0 to 11, so month 2 is shown as
                                    // 3; GregorianCalendar takes the same 0-based month and gives
                                    // local midnight of that day. The label is d.M.yyyy without
                                    // padding, unlike the dd.MM.yyyy text set in initViews.
                                    val date = "$day.${month + 1}.$year"
                                    val theDate = GregorianCalendar(year, month, day)
                                    timeStartView?.text = date
                                    timeFilterStart = theDate.timeInMillis
                                    dialog.dismiss()
                                }
                            })
                    builder.setNegativeButton(R.string.dialog_problem_close) { dialog, _ -> dialog.dismiss() }

                    builder.setCancelable(true)

                    // Kept in filterDialog so the guard above sees it while it is showing.
                    filterDialog = builder.create()
                    filterDialog?.show()


                }
            }
        })

        timeEndView?.setOnClickListener({

            if (filterDialog == null || !filterDialog!!.isShowing) {
                val builder = AlertDialog.Builder(context!!)

                val startDateformatter = DateTimeFormat.forPattern("dd.MM.yyyy")
                startDateformatter.print(timeFilterStart)
                val timeFilterNow = DateTime.now().millis
                val strTimeFilterNow = startDateformatter.print(timeFilterNow)

                val endTimePicker = DatePicker(context)
                // The end picker spans from the current start to today, so the end cannot precede
                // the start.
                endTimePicker.minDate = timeFilterStart
                endTimePicker.maxDate = timeFilterNow

                builder.setView(endTimePicker)
                builder.setTitle(
                        context?.getString(R.string.dialog_select_end_date_search)
                                ?: "Выберите дату конца поиска"
                )
                builder.setPositiveButton(context?.getString(R.string.select)
                        ?: "Выбрать",
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                val day: Int
                                val month: Int
                                val year: Int
                                year = endTimePicker.year
                                month = endTimePicker.month
                                day = endTimePicker.dayOfMonth

                                val date = "$day.${month + 1}.$year"

                                val theDate = GregorianCalendar(year, month, day)
                                timeEndView?.text = date
                                // Midnight of the chosen day; loadFilteredHistory extends it to
                                // the following midnight.
                                timeFilterEnd = theDate.timeInMillis
                                dialog.dismiss()
                            }
                        })
                builder.setNegativeButton(R.string.dialog_problem_close) { dialog, _ -> dialog.dismiss() }

                builder.setCancelable(true)

                filterDialog = builder.create()
                filterDialog?.show()
            }
        })

        selectReplyButton?.setOnClickListener {
            // The editor gets the current reply list and statMode, and reports a choice back
            // through onReplySelected.
            replyEditor = CreateEditAutoReplyFragment2.create(
                    null, replies, 0, statMode, this@UseStatisticFragment)
            if (replyEditor != null) {
                // fragmentManager!! requires an attached fragment.
                replyEditor!!.show(fragmentManager!!, "dialog")
            }
        }

        // statMode stays 1 from here until the first emission below sets it to 2.
        statMode = 1
        MultiReplyUtils.getInstance().getAllRepliesObservable().subscribe { ls ->
            replies = ls
            // An editor opened before the list arrived is given state 2 and the new list.
            if (replyEditor != null) replyEditor!!.state = 2

            if (replyEditor != null) replyEditor!!.setMessages(ls)
            statMode = 2
            countReplyHaveText?.text = (replies?.size ?: 0).toString()
        }
    }

    /**
     * Shows either the select button or the card with the chosen reply's incoming and outgoing
     * text. selectedNumbers is cleared first so the number buttons do not offer numbers from the
     * previous selection.
     */
    private fun updateReplyCard() {
        selectedNumbers = null
        if (selectedReply != null) {
            selectReplyButton?.visibility = View.GONE
            replyCardView?.visibility = View.VISIBLE
            closeReplyCardButton?.visibility = View.VISIBLE
            replyInputText?.text = selectedReply?.incomingText ?: ""
            replyOutText?.text = selectedReply?.outgoingText ?: ""
        } else {
            selectReplyButton?.visibility = View.VISIBLE
            replyCardView?.visibility = View.GONE
            closeReplyCardButton?.visibility = View.GONE
        }
    }

    /**
     * Finds every view in rootView and binds its handlers, so it must run after inflation. It also
     * sets the default range, from defaultStartTime to now, with dd.MM.yyyy labels.
     */
    private fun initViews() {
        showHideFilterButton = rootView?.findViewById(R.id.autoreply_use_stat_btn_show_hide_filter)
        filterLayout = rootView?.findViewById(R.id.autoreply_use_stat_lnr_filter)

        showHideFilterButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A null layout falls to the show branch, which then only changes the button text.
                if (filterLayout != null && filterLayout!!.visibility == View.VISIBLE) {
                    showHideFilterButton?.text = context?.getString(R.string.autoreply_stat_show_filters)
                            ?: "Показать фильтр"
                    filterLayout!!.visibility = View.GONE
                } else {
                    showHideFilterButton?.text = context?.getString(R.string.autoreply_stat_hide_filters)
                            ?: "Скрыть фильтр"
                    filterLayout?.visibility = View.VISIBLE
                }
            }
        })


        timeStartView = rootView?.findViewById(R.id.autoreply_use_stat_filter_time_start)
        timeEndView = rootView?.findViewById(R.id.autoreply_use_stat_filter_time_end)
        selectReplyButton = rootView?.findViewById(R.id.autoreply_use_stat_filter_btn_select_reply)
        replyCardView = rootView?.findViewById(R.id.autoreply_use_stat_filter_cardv_reply)
        replyInputText = rootView?.findViewById(R.id.autoreply_use_stat_filter_cardv_reply_txtv_input)
        replyOutText = rootView?.findViewById(R.id.autoreply_use_stat_filter_cardv_reply_txtv_out)
        closeReplyCardButton = rootView?.findViewById(R.id.autoreply_use_stat_filter_btn_close_cardv_reply)
        filterConfirmButton = rootView?.findViewById(R.id.autoreply_use_stat_btn_filter_confirm)
        filterDropButton = rootView?.findViewById(R.id.autoreply_use_stat_btn_filter_drop)

        statCard = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_obsh)
        countAllSentText = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_obsh_txt_count_all_send)
        countUserRecText = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_obsh_txt_count_user_rec)
        countReplyHaveText = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_obsh_txt_count_reply_have)
        countReplyOneSendText = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_obsh_txt_count_reply_one_send)

        useReplyCard = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_use_reply)
        useReplySentCountText = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_use_reply_count_sended)
        useReplyUserCountText = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_use_reply_count_user_rec)
        useReplyUniqueUserCountText = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_use_reply_count_user_rec_uni)
        useReplyShowNumberButton = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_use_reply_btn_show_number)
        showNumberButton = rootView?.findViewById(R.id.autoreply_use_stat_card_stat_btn_show_number)

        // Closing the card clears the selection but does not reload, so the shown counts stay
        // until the next load.
        closeReplyCardButton?.setOnClickListener {
            selectedReply = null
            updateReplyCard()
        }

        // Reset restores the default range, clears the reply and reloads, and with no reply the
        // result fills the overall card.
        filterDropButton?.setOnClickListener {
            timeFilterEnd = DateTime.now().millis
            timeFilterStart = defaultStartTime

            val startDateformatter = DateTimeFormat.forPattern("dd.MM.yyyy")

            val startTimePickerS = startDateformatter.print(timeFilterStart)
            if (timeStartView != null)
                timeStartView?.text = startTimePickerS

            val endTimePickerS = startDateformatter.print(timeFilterEnd)
            if (timeEndView != null)
                timeEndView?.text = endTimePickerS

            selectedReply = null
            updateReplyCard()
            loadFilteredHistory()
        }

        filterConfirmButton?.setOnClickListener {
            loadFilteredHistory()
        }

        // Card state is set first so a reply preset by Factory.create appears. The picker
        // listeners read the range only when tapped, so setting it after binding is enough.
        updateReplyCard()
        bindFilterListeners()

        timeFilterStart = defaultStartTime
        timeFilterEnd = DateTime.now().millis
        val startDateformatter = DateTimeFormat.forPattern("dd.MM.yyyy")

        val startTimePickerS = startDateformatter.print(timeFilterStart)
        if (timeStartView != null)
            timeStartView?.text = startTimePickerS

        val endTimePickerS = startDateformatter.print(timeFilterEnd)
        if (timeEndView != null)
            timeEndView?.text = endTimePickerS

        // Opens the number list for the selected reply. It needs a non-empty selectedNumbers and a
        // mainActivity, which Factory.create sets or onCreate takes from the host.
        useReplyShowNumberButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (selectedNumbers == null || selectedNumbers!!.isEmpty()) {
                    if (context != null) {
                        context!!.toast(context?.getString(R.string.number_list_empty)
                                ?: "Список номеров пуст")
                    }
                } else {
                    if (mainActivity != null) {
                        mainActivity!!.showFragment(NumberListChatBotFragment.create(mainActivity, selectedReply, selectedNumbers,
                            sentCountText, singleSentCountText, statisticsSummary), "NumberListChatBotUse", true)
                    }
                }
            }
        })

        // Same checks as the button above, but the overall list is opened without a reply.
        showNumberButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                if (selectedNumbers == null || selectedNumbers!!.isEmpty()) {
                    if (context != null) {
                        context!!.toast(context?.getString(R.string.number_list_empty)
                                ?: "Список номеров пуст")
                    }
                } else {
                    if (mainActivity != null) {
                        mainActivity!!.showFragment(NumberListChatBotFragment.create(mainActivity, null, selectedNumbers,
                            sentCountText, singleSentCountText, statisticsSummary), "NumberListChatBotUse", true)
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
        // Loading starts before the view exists. Results come back on the main thread and the view
        // fields are accessed with null checks, so an early result still sets the count fields.
        loadAllHistory()
    }

    /**
     * Shows the chosen reply and reloads its history for the current range.
     */
    override fun onReplySelected(sId: String, itemMDAutoReplyMsg: AutoReplyRule2) {
        selectedReply = itemMDAutoReplyMsg
        updateReplyCard()
        loadFilteredHistory()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mainActivity comes from Factory.create or from the host in onCreate; without one no
        // toolbar is set here.
        mainActivity?.createToolbar(R.string.nav_titile_autoresponder, false)
        rootView = inflater.inflate(R.layout.fragment_auto_reply_use_statistic, container, false);
        initViews()
        return rootView
    }

    override fun onIgnoreListSaved(mtbkvIgnorId: MutableMap<String, String>) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Closes a progress dialog left open when the fragment leaves the foreground; the load still
     * completes, and its handler dismisses the same dialog again.
     */
    override fun onPause() {
        super.onPause()
        if (loadingDialog != null)
            loadingDialog!!.dismiss()
    }

    companion object Factory {

        /**
         * Sets mainActivity; a recreated fragment takes it from its host in onCreate. A non-null
         * reply preselects it, so the reply card is shown when the view is built.
         */
        fun create(activity: MainActivity2?, reply: AutoReplyRule2?): UseStatisticFragment {
            val fragment = UseStatisticFragment()
            fragment.mainActivity = activity
            fragment.selectedReply = reply
            return fragment
        }
    }
}
