/*
 * Builds a bottom-sheet dialog that exports one auto-reply's statistics or its list of phone
 * numbers to a text file, an Excel file or both, and then shares a file it created. The create
 * button reads the dialog's check boxes, splitter field and group-size spinner, builds the
 * content, and saves it under a timestamped name in a folder on external storage. It keeps each
 * saved path in excelFilePath or textFilePath. The share buttons send only a file whose path is
 * stored there. The caller must supply the data through create() before the sheet is shown, and
 * the views must be bound before any export runs.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.chatbotcontacts

import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Spinner
import androidx.core.content.FileProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyMessage
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import org.apache.poi.hssf.usermodel.HSSFCell
import org.apache.poi.hssf.usermodel.HSSFCellStyle
import org.apache.poi.hssf.usermodel.HSSFRichTextString
import org.apache.poi.hssf.usermodel.HSSFRow
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.jetbrains.anko.toast
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter

/**
 * The rule, counts, numbers and contacts are plain fields that create() assigns, not saved
 * arguments, so they exist only on the instance that create() returned.
 */
class AutoReplyNotificationHelper : BottomSheetDialogFragment() {
    interface ReplyStatListener {

    }


    /**
     * Used as the tag for the text-file log lines and as the prefix of reports sent to
     * ErrorReporter from shareFile.
     */
    private val logTag = "BtmDlgExportNumberListReplyStatFragment"
    /**
     * Appended to the external storage root to form the folder that both save methods write to and
     * create on demand.
     */
    private val statFolder = "/syvarix_stat"
    private var viewCache: HashMap<Any, Any>? = null

    private var closeButton: ImageButton? =null
    /**
     * Chooses the content: when checked, the files carry the rule text, counts and per-contact
     * times; otherwise the text file lists recipients and the Excel file lists contacts' numbers
     * and names.
     */
    var addReplyInfoCheckBox: CheckBox? = null
        private set
    private var splitterEditText: TextInputEditText? = null
    private var newLineAfterSplitCheckBox: CheckBox? = null
    private var emptyLineCheckBox: CheckBox? = null
    private var splitCountSpinner: Spinner? = null
    var fileTextCheckBox: CheckBox? = null
        private set
    var fileExcelCheckBox: CheckBox? = null
        private set
    private var createFileButton: Button? = null
    private var shareTextButton: Button? = null
    private var shareExcelButton: Button? = null

    /**
     * Empty or null means no Excel file exists yet; saveExcelFile stores an empty string on an
     * IOException, so the share button then asks the user to create a file.
     */
    var excelFilePath: String? = null
        private set
    var textFilePath: String? = null
    var autoReply: AutoReplyRule2? = null
    /**
     * Only buildNumberListText reads these strings, while every other export reads contacts; the
     * statistics output also uses recipients' size as the number of users who received the reply.
     */
    var recipients: ArrayList<String>? =null
    var contacts: List<AutoReplyRule>? = null
    var listener: ReplyStatListener? = null
    private var rootView: View? =null
    var replyText: String? = null


    /**
     * Shown exactly as passed, so a caller that has no count leaves the dash in the output.
     */
    var countAllSend = "-"
    var uniqueCount = "-"



    /**
     * Group size for the blank-line option; 5 also appears in the spinner's list, so
     * setupSplitSpinner can preselect it.
     */
    var splitCount = 5

    /**
     * Writes a two-column sheet with a bold Number/Name header in row 0 and one row per contact
     * below it, then saves it and stores the path.
     */
    private fun exportNumbersExcel() {

        try {
            val book = HSSFWorkbook()
            val sheet = book.createSheet(context?.getString(R.string.autpreply_statistick) ?: "Статистика АвтоОтвета")
            val styles = createBoldCellStyle(book)
            var row = sheet.createRow(0)
            var cell: HSSFCell

            // cell type 1 is a string cell
            cell = row.createCell(0, 1)
            cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_excel_row_number) ?: "Номер"))
            cell.setCellStyle(styles)

            cell = row.createCell(1, 1)
            cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_excel_row_name) ?: "Имя"))
            cell.setCellStyle(styles)

            // Row 0 holds the header, so data starts at row 1; index is the next free row and
            // increases for data rows and separator rows alike.
            var index = 1
            var groupIndex = 0

            contacts?.forEach { it ->
                if (emptyLineCheckBox != null && emptyLineCheckBox!!.isChecked && (groupIndex == splitCount)) {
                    groupIndex = 0
                    row = sheet.createRow(index)
                    index++

                    cell = row.createCell(0, 1)
                    cell.setCellValue(HSSFRichTextString(" "))

                    cell = row.createCell(1, 1)
                    cell.setCellValue(HSSFRichTextString(" "))
                }
                groupIndex++


                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString(it.number))

                cell = row.createCell(1, 1)
                cell.setCellValue(HSSFRichTextString(it.name))
            }
            // Any exception from building or saving is printed and dropped, and excelFilePath then
            // keeps its earlier value.
            excelFilePath = saveExcelFile(book)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Writes a one-column block describing the reply and its counts, then a four-column table of
     * contacts with creation and last-contact times, and saves it.
     */
    private fun exportStatisticsExcel() {
        try {
            val book = HSSFWorkbook()
            val sheet = book.createSheet(context?.getString(R.string.autpreply_statistick) ?: "Статистика АвтоОтвета")
            val styles = createBoldCellStyle(book)
            var row: HSSFRow
            var cell: HSSFCell
            var index = 0


            // With a rule, rows 0 to 3 hold the bold incoming label, the indented incoming text,
            // the bold outgoing label and the indented outgoing text; without one, row 0 holds
            // replyText alone.
            if (autoReply != null) {
                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_inc_text) ?: "Входящий текст:"))
                cell.setCellStyle(styles)
                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString("    ${autoReply?.incomingText}"))
                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_out_text) ?: "Исходящий текст:"))
                cell.setCellStyle(styles)
                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString("    ${autoReply?.outgoingText}"))

            } else {
                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString(replyText ?: ""))
            }

            // A dashed row and an empty row follow either header block.
            row = sheet.createRow(index)
            index++
            cell = row.createCell(0, 1)
            cell.setCellValue(HSSFRichTextString("-------------------"))

            row = sheet.createRow(index)
            index++
            cell = row.createCell(0, 1)
            cell.setCellValue(HSSFRichTextString(""))

            // The three count rows and a second dashed row exist only for a rule. With a rule the
            // table header lands in row 11 and contacts start at row 12; without one the header is
            // row 4 and contacts start at row 5.
            if (autoReply != null) {
                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_reply_was_send_count, countAllSend) ?: "Данный АвтоОтвет был отправлен $countAllSend раз"))
                cell.setCellStyle(styles)


                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_reply_user_rec_reply, (recipients?.size ?: 0).toString()) ?: "Пользователей получивших АвтоОтвет: ${recipients?.size ?: 0}"))
                cell.setCellStyle(styles)

                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_reply_uniq_user_rec_reply, "$uniqueCount") ?: "Уникальных пользователей получивших АвтоОтвет: $uniqueCount"))
                cell.setCellStyle(styles)


                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString("-------------------"))

            }

            row = sheet.createRow(index)
            index++
            cell = row.createCell(0, 1)
            cell.setCellValue(HSSFRichTextString(""))

            // Each of the four header cells uses the single bold style made for this workbook.
            row = sheet.createRow(index)
            index++
            cell = row.createCell(0, 1)
            cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_excel_row_number) ?: "Номер"))
            cell.setCellStyle(styles)

            cell = row.createCell(1, 1)
            cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_excel_row_name) ?: "Имя"))
            cell.setCellStyle(styles)

            cell = row.createCell(2, 1)
            cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_excel_row_time_create) ?: "Дата создания"))
            cell.setCellStyle(styles)

            cell = row.createCell(3, 1)
            cell.setCellValue(HSSFRichTextString(context?.getString(R.string.autpreply_chatbot_stat_excel_row_time_last_rec) ?: "Последнее обращение"))
            cell.setCellStyle(styles)

            // Grouping works as in exportNumbersExcel. Its counter starts at 0 here, so the first
            // blank row comes after splitCount contacts below the header.
            var groupIndex = 0
            contacts?.forEach { it ->
                if (emptyLineCheckBox != null && emptyLineCheckBox!!.isChecked && (groupIndex == splitCount)) {
                    groupIndex = 0
                    row = sheet.createRow(index)
                    index++

                    cell = row.createCell(0, 1)
                    cell.setCellValue(HSSFRichTextString(" "))

                    cell = row.createCell(1, 1)
                    cell.setCellValue(HSSFRichTextString(" "))
                }
                groupIndex++



                row = sheet.createRow(index)
                index++
                cell = row.createCell(0, 1)
                cell.setCellValue(HSSFRichTextString(it.number))

                cell = row.createCell(1, 1)
                cell.setCellValue(HSSFRichTextString(it.name))

                cell = row.createCell(2, 1)
                // A time of 0 is treated as never set and gets the unknown text; other values are
                // epoch milliseconds printed by Joda in the default time zone.
                if (it.createTime != 0L) {
                    cell.setCellValue(HSSFRichTextString(DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy").print(it.createTime)))
                } else cell.setCellValue(HSSFRichTextString(context?.getString(R.string.unknown) ?: "Не известно"))

                cell = row.createCell(3, 1)
                if (it.lastReceiveTime != 0L) {
                    cell.setCellValue(HSSFRichTextString(DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy").print(it.lastReceiveTime)))
                } else cell.setCellValue(HSSFRichTextString(context?.getString(R.string.unknown) ?: "Не известно"))

            }
            excelFilePath = saveExcelFile(book)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Joins the recipients into one string, putting the splitter after every item, including the
     * last. An empty splitter field falls back to a comma. With recipients a, b, c, splitter ";"
     * and splitCount 2 plus the blank-line option, the result is "a;b;\nc;".
     */
    private fun buildNumberListText(): String {
        val splitter = splitterEditText?.text.toString()
        var text = ""
        var index = 0
        recipients?.forEach {
            // The group counter is reset before the extra newline is added, so each later group
            // again holds exactly splitCount items.
            if (emptyLineCheckBox != null && emptyLineCheckBox!!.isChecked && (index == splitCount)) {
                index = 0
                text += "\n"
            }

            // This newline is written before each item, so with this option alone a, b give
            // "\na,\nb,".
            if (newLineAfterSplitCheckBox != null && newLineAfterSplitCheckBox!!.isChecked)
                text += "\n"

            text += "$it${if (splitter.isEmpty()) "," else splitter}"

            index++
        }
        return text
    }

    /**
     * Builds a header and then one line per contact, in the same grouped and separated form as
     * buildNumberListText.
     */
    private fun buildStatisticsText(): String {

        val splitter = splitterEditText?.text.toString()
        var text: String
        // The header comes from a string resource with five arguments in order: incoming text,
        // outgoing text, send count, recipient count and unique count. The built-in text is used
        // only when there is no context. Without a rule, the header is replyText followed by a
        // dashed line.
        if (autoReply != null) {
            text = context?.getString(R.string.autoreply_stat_add_reply_info_text, autoReply?.incomingText, autoReply?.outgoingText, countAllSend, (recipients?.size ?: 0).toString(), uniqueCount) ?:
                    "Входящий текст:\n   ${autoReply?.incomingText}" +
                            "\nИсходящий текст:" +
                            "\n   ${autoReply?.outgoingText}" +
                            "\n\nБыл отправлен $countAllSend раз" +
                            "\nПользователей получивших АвтоОтвет: ${recipients?.size ?: 0}" +
                            "\nУникальных пользователей получивших АвтоОтвет: $uniqueCount" +
                            "\n-------------------------------\n"
        } else text = "$replyText" + "\n-------------------------------\n"

        // The same group rule as buildNumberListText, counted over contacts instead of recipients.
        var index = 0
        contacts?.forEach {
            if (emptyLineCheckBox != null && emptyLineCheckBox!!.isChecked && (index == splitCount)) {
                index = 0
                text += "\n"
            }

            if (newLineAfterSplitCheckBox != null && newLineAfterSplitCheckBox!!.isChecked)
                text += "\n"

            // Number and name always appear; the creation and last-contact parts are added only
            // for non-zero times, so a contact that has neither contributes only its number and
            // name before the splitter.
            text += (context?.getString(R.string.row_item_stat_number_name, it.number)
                    ?: "Номер: ${it.number}  |  Имя: ") + it.name +
                    "${if (it.createTime != 0L) {
                        val time = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy").print(it.createTime)
                        context?.getString(R.string.row_item_stat_time_create, time) ?:"  |  Дата создания: " +  time
                    } else ""}" +
                    "${if (it.lastReceiveTime != 0L) {
                        val time = DateTimeFormat.forPattern("HH:mm:ss-dd.MM.yy").print(it.lastReceiveTime)
                       context?.getString(R.string.row_item_stat_time_last_rec, time) ?: "  |  Последнее обращение: " + time
                    } else ""}"
            text += "${if (splitter.isEmpty()) "," else splitter}"

            index++
        }
        return text
    }

    /**
     * Must run after the spinner is bound. context!! requires the fragment to be attached, which
     * holds while onCreateView runs.
     */
    private fun setupSplitSpinner() {
        val entries = arrayListOf(1, 3, 5, 8, 10, 15)
        // Same values as entries, so a spinner position maps straight to a group size: position 2
        // gives 5.
        val entryValues = arrayListOf(1, 3, 5, 8, 10, 15)

        val arrayAdapter =  ArrayAdapter<Int>(context!!, android.R.layout.simple_spinner_item, entries)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        splitCountSpinner?.adapter = arrayAdapter
        // Preselects the current splitCount so that the spinner and the exports agree when the
        // sheet opens.
        val selection = entryValues.indexOf(splitCount)
        splitCountSpinner?.setSelection(selection)
        // The only place where splitCount changes after create(), so each later export uses
        // whatever size is selected at that moment.
        splitCountSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, arg1: View?, arg2: Int,
                                        arg3: Long) {
                splitCount = entryValues[arg2]
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
            }
        }
    }


    companion object {
        /**
         * The way to obtain a filled sheet: it copies every argument onto a new instance, which
         * the caller then shows.
         */
        fun create(autoReply: AutoReplyRule2?,
                   listener: ReplyStatListener?,
                   recipients: ArrayList<String>?,
                   countAllSend: String,
                   uniqueCount: String,
                   contacts: List<AutoReplyRule>,
                   replyText: String?): AutoReplyNotificationHelper {

            val dialog = AutoReplyNotificationHelper()
            dialog.autoReply = autoReply
            dialog.listener = listener
            dialog.recipients = recipients
            dialog.countAllSend = countAllSend
            dialog.uniqueCount = uniqueCount
            dialog.contacts = contacts
            dialog.replyText = replyText
            return dialog
        }
    }

    /**
     * Wires the close button, both share buttons and the create button; every listener is skipped
     * when its view was not found.
     */
    private fun setClickListeners() {
        closeButton?.setOnClickListener { dismiss() }

        shareExcelButton?.setOnClickListener {
            // The path stays unset until a create tap saves this file type, so sharing before
            // creating only shows a toast.
            if (excelFilePath.isNullOrEmpty() ){
                context?.apply {
                    this.toast(this.getString(R.string.need_create_file) ?: "Создайте файл")
                }
            }else {
                shareFile(excelFilePath!!)
            }

        }

        shareTextButton?.setOnClickListener {
            if (textFilePath.isNullOrEmpty() ){
                context?.apply {
                    this.toast(this.getString(R.string.need_create_file) ?: "Создайте файл")
                }
            }else {
                shareFile(textFilePath!!)
            }
        }

        // One tap can write both types. Each save takes a new timestamped name and replaces the
        // stored path, so the share buttons send the newest file.
        createFileButton?.setOnClickListener {

            if (fileExcelCheckBox?.isChecked == true || fileTextCheckBox?.isChecked == true ) {
                // Checked once per tap, so both file types written in that tap share one content
                // choice.
                if (addReplyInfoCheckBox?.isChecked == true){
                    if ( fileTextCheckBox?.isChecked == true ) {
                        val text = buildStatisticsText()
                        textFilePath = saveTextFile(text)
                        AppLog.logger.e(logTag, " - text for file whith info - \n$text")
                    }

                    if ( fileExcelCheckBox?.isChecked == true)
                      exportStatisticsExcel()
                }else {

                    if ( fileTextCheckBox?.isChecked == true ) {
                        val text = buildNumberListText()
                        textFilePath = saveTextFile(text)
                        AppLog.logger.e(logTag, " - text for file - \n$text")
                    }

                    if ( fileExcelCheckBox?.isChecked == true)
                        exportNumbersExcel()

                }


            } else {
                context?.apply {
                    this.toast(this.getString(R.string.need_select_file_type_text_or_excell) ?: "Выберите тип файла")
                }
            }


        }

    }

    /**
     * Looks up every control in rootView, so it must follow inflation. It ends by setting up the
     * spinner, which needs splitCountSpinner to be assigned first.
     */
    private fun bindViews() {
        closeButton = rootView?.findViewById(R.id.reply_statistic_btn_close_dialog) as ImageButton?
        addReplyInfoCheckBox = rootView?.findViewById(R.id.reply_statistic_chkbx_add_reply_info) as CheckBox?
        splitterEditText = rootView?.findViewById(R.id.reply_statistic_edtxt_splitter) as TextInputEditText?
        newLineAfterSplitCheckBox = rootView?.findViewById(R.id.reply_statistic_chkbx_new_line_after_split) as CheckBox?
        emptyLineCheckBox = rootView?.findViewById(R.id.reply_statistic_chkbx_empty_line_after_count_number) as CheckBox?
        splitCountSpinner = rootView?.findViewById(R.id.reply_statistic_spinner_counrt_for_empty_line) as Spinner?
        fileTextCheckBox = rootView?.findViewById(R.id.reply_statistic_chkbx_file_text) as CheckBox?
        fileExcelCheckBox = rootView?.findViewById(R.id.reply_statistic_chkbx_file_exel) as CheckBox?
        createFileButton = rootView?.findViewById(R.id.reply_statistic_create_file) as Button?
        shareTextButton = rootView?.findViewById(R.id.reply_statistic_share_text_file) as Button?
        shareExcelButton = rootView?.findViewById(R.id.reply_statistic_share_excel_file) as Button?

        setupSplitSpinner()

    }

    /**
     * Shares an existing file through a FileProvider content URI and a chooser. Any exception,
     * including a missing context, is reported rather than thrown.
     */
    private fun shareFile(pathFile: String) {
        try {
            val imgFile = File(pathFile)
                if (imgFile.exists()) {
                    val context: Context = context!!
                    context.let {
                        // The authority must match a provider declared for the app whose paths
                        // include the stat folder, or getUriForFile throws and the catch below
                        // reports it.
                        val uri = FileProvider.getUriForFile(it, "com.syvarix.syvarix.provider", imgFile)
                        val shareIntent = Intent()
                        with(shareIntent) {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // The type is picked by extension alone: ".xls" gets the Excel MIME
                            // type and every other path is shared as plain text.
                            type = if (pathFile.endsWith(".xls")) "application/vnd.ms-excel" else "text/plain"
                        }
                        val chooser = Intent.createChooser(shareIntent, resources.getText(R.string.share))
                        startActivity(chooser)
                    }
                } else {

                    // Reached when the stored file has been removed since it was created.
                    context?.apply {
                        this.toast(this.getString(R.string.error_find_file_check_smsstat) ?: "Не удалось найти файл, проверьте папку syvarix_stat")
                    }
                }

        } catch (e: Exception) {
            ErrorReporter.report("$logTag ShareFile", e)
        }
    }


    /**
     * Saves the workbook under a name stamped with hour, minute, second, day, month and year,
     * creates the folder when needed, and returns the path or an empty string.
     */
    private fun saveExcelFile(book: HSSFWorkbook): String {
        val time = DateTime().millis
        // The stamp has one-second resolution, so two saves in the same second use the same name
        // and the second overwrites the first.
        val name = "Reply_Statistick_Excel_${DateTimeFormat.forPattern("HHmmss-ddMMyy").print(time)}.xls"
        val dir = File(Environment.getExternalStorageDirectory().toString() + statFolder)
        if (!dir.exists()) {
            dir.mkdirs()
        }


        val file = File(dir, name)

        try {
            // FileOutputStream creates or truncates the file on its own, so an existing file is
            // simply replaced.
            if (!file.exists()) {
                file.createNewFile()
            }

            // use closes the stream even when write throws; the IOException then reaches the catch
            // below.
            FileOutputStream(file).use { out ->
                book.write(out)
            }
            val path = file.path

            context?.apply {
                this.toast(this.getString(R.string.file_created) ?: "Файл создан")
            }

            return path
        } catch (e: IOException) {
            e.printStackTrace()
            context?.apply {
                this.toast(this.getString(R.string.file_created_error) ?: "Ошибка создания файла")
            }
        }
        // Reached only after an IOException. Other exceptions propagate to the export method's
        // catch.
        return ""
    }

    /**
     * The text counterpart of saveExcelFile, with the same folder, one-second naming and
     * empty-string result on an IOException.
     */
    private fun saveTextFile(textFile: String): String {
        val time = DateTime().millis
        val name = "Reply_Statistick_${DateTimeFormat.forPattern("HHmmss-ddMMyy").print(time)}.txt"

        val dir = File(Environment.getExternalStorageDirectory().toString() + statFolder)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, name)
        try {
            if (!file.exists()) {
                file.createNewFile()
            }
            // PrintWriter writes in the platform's default charset; use closes it after the single
            // print.
            val pw = PrintWriter(file.absoluteFile)
            pw.use { pw.print(textFile) }
            val path = file.path

            context?.apply {
                this.toast(this.getString(R.string.file_created) ?: "Файл создан")
            }

            return path
        } catch (e: IOException) {
            e.printStackTrace()
            context?.apply {
                this.toast(this.getString(R.string.file_created_error) ?: "Ошибка создания файла")
            }
        }
        return ""
    }


    /**
     * Fonts and styles belong to the workbook that creates them, so each export makes one style
     * and applies it to all of its bold cells.
     */
    private fun createBoldCellStyle(book: HSSFWorkbook): HSSFCellStyle {
        val font = book.createFont()
        // bold is the font weight 700
        font.bold = true
        val stile = book.createCellStyle()
        stile.setFont(font)
        return stile
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The reply, its numbers and the listener live only on the instance that its caller
        // filled, so a sheet that the system recreates closes instead of showing empty.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * Inflates the layout, binds the views and only then attaches listeners, because the listeners
     * go onto the views that bindViews found.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.btm_dig_export_number_list_reply_stat, container, false)
        bindViews()
        setClickListeners()
        return rootView
    }

    /**
     * Empties viewCache after the framework has torn down the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    /**
     * Clears the cache map if one was created; nothing happens when it is still null.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }
}
