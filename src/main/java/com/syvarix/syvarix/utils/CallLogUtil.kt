/*
 * Reads the device call log into lists of CallLogItem and delivers them as RxJava Observables.
 * getCallsCount counts the calls newer than a timestamp, then flatMaps into getCalls with a limit
 * taken from that count and its flags. getCalls queries the newest rows on the computation
 * scheduler and builds one item per row: number, contact name from the cached name or a contacts
 * lookup, type, time, duration, id and a SIM value from whichever known column exists. In doOnNext
 * it rewrites SIM values through updateSimInfo and normalizes numbers against the configured
 * country before switching to the main thread. The isFirstPass field is shared between the two:
 * getCallsCount resets it so that the column dump in getCalls runs for one row only.
 */
package com.syvarix.syvarix.utils

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.provider.ContactsContract
import com.syvarix.syvarix.data.model.country.CountryInfo
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.reactivex.schedulers.Schedulers

/**
 * Holds the Context used for every content query and contacts permission check; the isFirstPass
 * state lives on the instance, so separate instances do not share it.
 */
class CallLogUtil(val context: Context) {
    // Дамп колонок журнала звонков делается один раз за вызов getCallsCount
    private var isFirstPass: Boolean = true

    companion object {
        private val TAG = "CallLogUtil"
        /**
         * Read-only public view of the private TAG; getCalls uses it to log the exception report.
         */
        val logTag: String
            get() = TAG
    }

    /**
     * Returns (true, display name) for the first PhoneLookup row, and (false, "null") when
     * permission is missing or nothing matched; the second value is the literal string "null", so
     * callers read it only when the first value is true.
     */
    private fun queryContactName(phoneNumber: String): Pair<Boolean, String> {
        val permissionChecker = PermissionChecker(context)
        if(permissionChecker.canReadContacts()){

            // The leading "+" is stripped for the lookup path. Matching is left to PhoneLookup.
            val phoneNumberWithoutPlus = phoneNumber.removePrefix("+")

            // The number is URI-encoded, so characters such as spaces or '#' stay inside one path
            // segment of the filter URI.
            val uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumberWithoutPlus)
            )
            val projection = arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME)
            // A null cursor from the provider throws here, and because getCalls calls this outside
            // its try block, that error ends the getCalls stream; use closes the cursor even on
            // the early return.
            context.contentResolver.query(uri, projection, null, null, null)!!
                    .use { cursor ->
                        if (cursor.moveToFirst()) {
                            return Pair(true, cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)))
                        }
                    }
            // Reached when the permission is granted but the lookup returned no rows.
            return Pair(false, "null")

        } else{
            return Pair(false, "null")
        }

    }

    /**
     * Rewrites fromSim on each item in place and returns the same list; the caller in getCalls
     * ignores the return value and relies on that mutation.
     */
    private fun updateSimInfo(listCallLogItem: List<CallLogItem>): List<CallLogItem> {

        // With the new-method preference, each call is resolved on its own by SimCallChecker from
        // the item alone.
        if (PrefHelper.instance.isSimIdentifierNewMethod) {
            for (callLogItem in listCallLogItem) {
                callLogItem.fromSim = com.syvarix.syvarix.utils.SimCallChecker.getSimForCall(callLogItem)
            }
            AppLogBuffer.appendLog(" - End work CallLogUtil - ")
        } else {
            AppLog.logger.info("Test_perfomance", " - CallLogUtil - getCalls - .doOnNext.updSimStat 1 ")
            // Without it, calls are grouped by the raw fromSim value read from the cursor, so the
            // number of distinct SIM values can be counted.
            val mapAdaptersToItems = HashMap<String, MutableList<CallLogItem>>()

            for (item in listCallLogItem) {
                val adapter = item.fromSim

                // Если адаптер ещё не добавлен в мапу, добавляем его и создаем для него пустой массив
                if (!mapAdaptersToItems.containsKey(adapter)) {
                    mapAdaptersToItems[adapter] = mutableListOf()
                }

                // Добавляем звонок в список для соответствующего ключа (адаптера)
                mapAdaptersToItems[adapter]?.add(item)
            }

            val arrKeyAllSim = mapAdaptersToItems.keys

            // Sorting makes the order of distinct raw values stable, e.g. raw values "2","1","2"
            // give ["1","2"]; the order is by string, so "10" comes before "9".
            val arrayAllSim = arrKeyAllSim.toSortedSet()
            AppLog.logger.info("Test_perfomance", " - CallLogUtil - getCalls - .doOnNext.updSimStat 2 ")
            // With two or more distinct values, each item is resolved against the full sorted
            // list; with one, or with an empty input list, each item goes to resolveSim alone.
            if (arrayAllSim.size > 1) {
                val flagSetting = PrefHelper.instance.noPrefNewMethSetSimId
                if (PrefHelper.instance.noPrefNewMethSetSimId == "1") {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    }
                } else {
                    AppLog.logger.info("ZVONOK", "CallLogUtil sim id bool New Method - false")
                }
                val arrayFullListSimNum = ArrayList<String>()
                arrayAllSim.forEach { arrayFullListSimNum.add(it) }
                for (item in listCallLogItem) {
                    item.fromSim = SimResolver.resolveSimFromList(item, arrayFullListSimNum)
                }
            } else {
                for (item in listCallLogItem) {
                    item.fromSim = SimResolver.resolveSim(item)
                }
            }
            AppLog.logger.info("Test_perfomance", " - CallLogUtil - getCalls - .doOnNext.updSimStat 3 ")
        }


        return listCallLogItem
    }

    /**
     * Delegates to PrefixUtil; country is null when no user config exists, and that null is passed
     * through unchanged.
     */
    private fun normalizeNumber(phone: String, country: CountryInfo?): String {
        val prefixUtil = PrefixUtil.instanceLazy
        return prefixUtil.normalizeNumberWith(phone, country)
    }

    /**
     * Appends to AppLogBuffer, which receives the same lines the column dump sends to the logger.
     */
    fun writeLog(sLog: String) {
        AppLogBuffer.appendLog(sLog)
    }

    @SuppressLint("Range")
    fun getCalls(limit: Int): Observable<List<CallLogItem>> {
        AppLog.logger.info("Test_perfomance", " - ${TAG} - getCalls - limit = ${limit}")

        AppLog.logger.info("WorkManagerForSms_Perf", " - лимит = ${limit} - ")

        if(limit == 0){
            return Observable.just(emptyList())
        }

        // The SDK level is read once outside the lambda and used for both the query form and the
        // SIM-column branch.
        val allVersionSink = Build.VERSION.SDK_INT
        return Observable.just(limit).map {
            AppLog.logger.info("Test_perfomance", " - ${TAG} - getCalls - MAP 1 - limit = ${limit}")
            // LinkedHashSet keeps cursor order (newest first) and drops any item equal, by
            // CallLogItem's equality, to one already added.
            val foundCalls = LinkedHashSet<CallLogItem>()
            val cursor: Cursor?

            if (allVersionSink >= Build.VERSION_CODES.R) {
                val queryArgs = Bundle()
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(CallLog.Calls.DATE))
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, null)
                val limitStr = "$limit"
                val queryUri: Uri = CallLog.Calls.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter("limit", limitStr)
                        .build()

                cursor = context.contentResolver.query(queryUri, null, queryArgs, null)
            } else {
                cursor = context.contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC LIMIT $limit")
            }

            AppLog.logger.info("Test_perfomance", " - ${TAG} - getCalls - MAP 2- limit = ${limit}")
            // A null cursor skips the loop, so the stream emits an empty list.
            cursor?.use {


                while (it.moveToNext()) {
                    val callItem = CallLogItem()
                    val number = it.getString(it.getColumnIndex(CallLog.Calls.NUMBER))
                    // Rows whose number is the empty string are skipped and never reach the list.
                    if (number == "") continue
                    callItem.number = number
                    // contactName starts as the number, so a call that no branch below resolves
                    // still shows its number.
                    callItem.contactName = callItem.number

                    // A null cached name triggers a contacts lookup; an empty one does the same
                    // but also sets isContact false explicitly when the lookup fails; a non-empty
                    // one is used as the contact name with no lookup.
                    if (it.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME) != null) {
                        val nameNumberCall = it.getString(it.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME))
                        if (nameNumberCall == null) {
                            val resultOnName = queryContactName(callItem.number)
                            if (resultOnName.first) {
                                callItem.isContact = true
                                callItem.contactName = resultOnName.second
                            }
                        } else if (nameNumberCall.isEmpty()) {
                            callItem.isContact = false
                            val resultOnName = queryContactName(callItem.number)
                            if (resultOnName.first) {
                                callItem.isContact = true
                                callItem.contactName = resultOnName.second
                            } else {
                                callItem.isContact = false
                            }
                        } else {
                            callItem.isContact = true
                            callItem.contactName = nameNumberCall
                        }
                    } else {
                        val resultOnName = queryContactName(callItem.number)
                        if (resultOnName.first) {
                            callItem.isContact = true
                            callItem.contactName = resultOnName.second
                        }

                    }

                    // Type, date, duration and id are read by column name; the Range lint
                    // suppression on the method covers these getColumnIndex calls.
                    callItem.type = it.getInt(it.getColumnIndex(CallLog.Calls.TYPE))
                    callItem.timestamp = it.getLong(it.getColumnIndex(CallLog.Calls.DATE))
                    callItem.duration = it.getInt(it.getColumnIndex(CallLog.Calls.DURATION))
                    callItem.id = it.getInt(it.getColumnIndex(CallLog.Calls._ID)).toString()
                    // SIM columns are read only on API 22 and later; below that fromSim keeps
                    // whatever CallLogItem assigns by default.
                    if (allVersionSink >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                        try {
                            // Only the first row after a reset takes this branch: the flag is
                            // cleared before the dump, so later rows, and later getCalls runs
                            // without a new getCallsCount, use the plain branch. `and` evaluates
                            // both operands, so the preference is read for every row.
                            if (PrefHelper.instance.isSimIdentifierNewMethod and isFirstPass) {
                                isFirstPass = false
                                val tagData = "GetDataCallLog"
                                AppLog.logger.info(tagData, " - - - - - - - - - - - - START - - - - - - - - - - - - ")
                                writeLog(" - - - - - - - - - - - - START - - - - - - - - - - - - ")
                                val mtbValueCallData = ArrayList<Pair<String, String>>()
                                val arraySimIdFromCall = ArrayList<String>()
                                // Null-typed columns and null strings are left out, so the logged
                                // size counts non-null values only.
                                for (columnName in it.columnNames) {
                                    when (it.getType(it.getColumnIndex(columnName))) {
                                        Cursor.FIELD_TYPE_NULL -> {

                                        }

                                        Cursor.FIELD_TYPE_INTEGER -> {
                                            val value = it.getInt(it.getColumnIndex(columnName))
                                            mtbValueCallData.add(Pair(columnName, "" + value))
                                        }

                                        Cursor.FIELD_TYPE_FLOAT -> {
                                            val value = it.getFloat(it.getColumnIndex(columnName))
                                            mtbValueCallData.add(Pair(columnName, "" + value))
                                        }

                                        Cursor.FIELD_TYPE_STRING -> {
                                            val value = it.getString(it.getColumnIndex(columnName))
                                            if (value != null) {
                                                mtbValueCallData.add(Pair(columnName, value))
                                            }
                                        }

                                        Cursor.FIELD_TYPE_BLOB -> {
                                            // Получение значения в байтовом формате (BLOB)
                                            val blobValue = it.getBlob(it.getColumnIndex(columnName))
                                            mtbValueCallData.add(Pair(columnName, "" + blobValue))
                                        }
                                    }
                                }
                                AppLog.logger.info(tagData, " - mtbValueCallData = ${mtbValueCallData.size} - ")
                                writeLog(" - mtbValueCallData = ${mtbValueCallData.size} - ")
                                for (item in mtbValueCallData) {
                                    AppLog.logger.info(tagData, " - pairColNameAndData - name = ${item.first} - value = ${item.second} - ")
                                    writeLog(" - pairColNameAndData - name = ${item.first} - value = ${item.second} - ")
                                }
                                AppLog.logger.info(tagData, " - ======================================= - ")
                                writeLog(" - ======================================= - ")
                                // Candidate SIM column names are checked in this order; names the
                                // cursor lacks return -1 and are skipped.
                                val arrayNameSimIdPossible = arrayListOf<String>("subscription_id", "simid", "sim_id", "iccid", "sim_index")
                                for (possibleNameSimId in arrayNameSimIdPossible) {
                                    val indexCol = it.getColumnIndex(possibleNameSimId)
                                    if (indexCol == -1) {
                                        continue
                                    }
                                    when (it.getType(indexCol)) {
                                        Cursor.FIELD_TYPE_NULL -> {

                                        }

                                        Cursor.FIELD_TYPE_INTEGER -> {
                                            val simI = it.getColumnIndex(possibleNameSimId)
                                            val simId = it.getInt(simI)
                                            arraySimIdFromCall.add(simId.toString())
                                        }

                                        Cursor.FIELD_TYPE_STRING -> {
                                            val simId = it.getString(it.getColumnIndex(possibleNameSimId))
                                            if (simId != null) {
                                                arraySimIdFromCall.add(simId)
                                            }
                                        }
                                    }
                                }
                                AppLog.logger.info(tagData, " - arrayFoundValue.size = ${arraySimIdFromCall.size} - ")
                                writeLog(" - arrayFoundValue.size = ${arraySimIdFromCall.size} - ")
                                for (itemsSimIdFromCall in arraySimIdFromCall) {
                                    AppLog.logger.info(tagData, " - foundData sim id  = ${itemsSimIdFromCall} - ")
                                    writeLog(" - foundData sim id  = ${itemsSimIdFromCall} - ")
                                }
                                AppLog.logger.info(tagData, " - - - - - - - - - - - - END - - - - - - - - - - - - ")
                                writeLog(" - - - - - - - - - - - - END - - - - - - - - - - - - ")

                                // Each candidate column that holds a value overwrites fromSim, so
                                // the last present one wins, e.g. subscription_id=3 and sim_id=1
                                // give "1"; float and blob columns are ignored.
                                val arrayNameSimIdOS = arrayListOf<String>("subscription_id", "simid", "sim_id", "iccid", "sim_index")

                                // Ищем идентификатор SIM среди возможных колонок
                                for (possibleNameSimId in arrayNameSimIdOS) {
                                    val indexCol = it.getColumnIndex(possibleNameSimId)
                                    if (indexCol == -1) {
                                        continue
                                    }
                                    when (it.getType(indexCol)) {
                                        Cursor.FIELD_TYPE_NULL -> {
                                        }

                                        Cursor.FIELD_TYPE_INTEGER -> {
                                            val simI = it.getColumnIndex(possibleNameSimId)
                                            val simId = it.getInt(simI)
                                            callItem.fromSim = simId.toString()
                                        }

                                        Cursor.FIELD_TYPE_STRING -> {
                                            val simId = it.getString(it.getColumnIndex(possibleNameSimId))
                                            if (simId != null) {
                                                callItem.fromSim = simId
                                            }

                                        }
                                    }
                                }
                                // If fromSim still equals the name of SIM.FIRST after the scan,
                                // the throw sends control to the catch block so the row is
                                // reported.
                                if (callItem.fromSim == CallLogItem.SIM.FIRST.name) {
                                    throw RuntimeException("Columns not found.")
                                }
                            } else {
                                // Same column scan without the dump, used for every row except the
                                // first one after a reset.
                                val arrayNameSimIdOS = arrayListOf<String>("subscription_id", "simid", "sim_id", "iccid", "sim_index")

                                // Ищем идентификатор SIM среди возможных колонок
                                for (possibleNameSimId in arrayNameSimIdOS) {
                                    val indexCol = it.getColumnIndex(possibleNameSimId)
                                    if (indexCol == -1) {
                                        continue
                                    }
                                    when (it.getType(indexCol)) {
                                        Cursor.FIELD_TYPE_NULL -> {
                                        }

                                        Cursor.FIELD_TYPE_INTEGER -> {
                                            val simI = it.getColumnIndex(possibleNameSimId)
                                            val simId = it.getInt(simI)
                                            callItem.fromSim = simId.toString()
                                        }

                                        Cursor.FIELD_TYPE_STRING -> {
                                            val simId = it.getString(it.getColumnIndex(possibleNameSimId))
                                            if (simId != null) {
                                                callItem.fromSim = simId
                                            }

                                        }
                                    }
                                }
                                if (callItem.fromSim == CallLogItem.SIM.FIRST.name) {
                                    throw RuntimeException("Columns not found.")
                                }
                            }
                        } catch (ex: Exception) {
                            // Any exception in the SIM block lands here and the item is still
                            // added with its current fromSim; the report is built only while the
                            // isCallLogError preference is false, and setting it first means later
                            // rows and calls skip it.
                            if (!PrefHelper.instance.isCallLogError) {

                                PrefHelper.instance.isCallLogError = true
                                val allColumnsData = "" + ""
                                val sBuffer = StringBuilder(allColumnsData)
                                // Each column becomes "name:\t[value]\n", with strings quoted and
                                // nulls shown as [null], so the report holds the whole failing
                                // row.
                                for (nameCol in it.columnNames) {
                                    sBuffer.append("${nameCol}:\t")
                                    when (it.getType(it.getColumnIndex(nameCol))) {
                                        Cursor.FIELD_TYPE_NULL -> {
                                            sBuffer.append("[null]\n")
                                        }

                                        Cursor.FIELD_TYPE_INTEGER -> {
                                            sBuffer.append("[${it.getInt(it.getColumnIndex(nameCol))}]\n")
                                        }

                                        Cursor.FIELD_TYPE_FLOAT -> {
                                            sBuffer.append("[${it.getFloat(it.getColumnIndex(nameCol))}]\n")
                                        }

                                        Cursor.FIELD_TYPE_STRING -> {
                                            sBuffer.append("[\"${it.getString(it.getColumnIndex(nameCol))}\"]\n")
                                        }

                                        Cursor.FIELD_TYPE_BLOB -> {
                                            sBuffer.append("[${it.getBlob(it.getColumnIndex(nameCol))}]\n")
                                        }
                                    }
                                }

                                AppLog.logger.info(logTag, "6 EXCEPTION log = " + sBuffer + " - callFromSim = ${callItem.fromSim}")
                                FirebaseCrashlytics.getInstance().log(sBuffer.toString())
                                // Sent as a non-fatal exception whose message joins the original
                                // message and the row dump, alongside the plain Crashlytics log
                                // line.
                                FirebaseCrashlytics.getInstance().recordException(Exception("${ex.message} ${sBuffer}"))
                            }
                        }

                    }

                    // Rejected calls are counted as missed, so later code sees one type for both.
                    if (callItem.type == CallLog.Calls.REJECTED_TYPE) {
                        callItem.type = CallLog.Calls.MISSED_TYPE
                    }

                    // Исходящий звонок длительностью больше 3 секунд получает отдельный тип
                    if (callItem.type == CallLog.Calls.OUTGOING_TYPE && callItem.duration > 3) {
                        callItem.type = CallLogItem.code
                    }


                    // Added only after every field is set, because set membership may depend on
                    // those fields.
                    foundCalls.add(callItem)
                }
            }

            AppLog.logger.info("Test_perfomance", " - ${TAG} - getCalls - MAP return list.size")
            // The list keeps the insertion order of the set, newest call first.
            foundCalls.toList()

        }.doOnNext {

            // doOnNext runs on the computation thread before observeOn, so subscribers on the main
            // thread receive items already changed below.
            AppLog.logger.info("Test_perfomance", " - ${TAG} - getCalls - .doOnNext.updSimStat 1 - limit = ${limit} - it.list.size = ${it.size}")

            // SIM resolution runs before normalization, so the SIM resolvers see the raw numbers
            // from the cursor.
            updateSimInfo(it)

            AppLog.logger.info("Test_perfomance", " - ${TAG} - getCalls - .doOnNext.validateNumber 1 ")

            // The country comes from the user config; with no config it is null and
            // normalizeNumber gets null.
            val userSub = ConfigUtil.instanceLazy.getConfig()
            val country = if (userSub != null) userSub.country else null
            // map is used only for its effect: each item's number is replaced by its normalized
            // form and the mapped list is discarded.
            it.map { item ->
                item.number = normalizeNumber(item.number, country)
            }

            AppLog.logger.info("Test_perfomance", " - ${TAG} - getCalls - .doOnNext.validateNumber 2 ")

            AppLog.logger.info("Test_perfomance", " - ${TAG} - getCalls - .doOnNext.updSimStat 2 - limit = ${limit} - it.list.size = ${it.size}")

        }.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
    }

    @SuppressLint("Range")
    fun getCallsCount(time: Long, bOgrn: Boolean = false, mode: Int = 0): Observable<List<CallLogItem>> {
        // The reset happens when getCallsCount is called, not when it is subscribed, so the next
        // getCalls emission on this instance dumps one row.
        isFirstPass = true
        AppLog.logger.info("GetCallsCount", " - CallLogUtil time = ${time.toString()}")
        AppLog.logger.info("Test_perfomance", " - CallLogUtil - getCallsCount - ")
        AppLog.logger.info("Test_perfomance", " - CallLogUtil - getCallsCount - time = $time")


        return Observable.just(time).map {
            // DATE is in epoch milliseconds and the filter is strictly greater; rows are counted
            // by walking the cursor, and a null cursor leaves the count at 0.
            val cursor = context.contentResolver.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.DATE + " > ?", arrayOf(it.toString()), null)
            var count = 0
            cursor?.use {
                while (cursor.moveToNext()) {
                    count++
                }
            }
            // The count only sets the limit: getCalls has no date filter, so if another call lands
            // between the two queries the newest rows may include one older than time.
            count
        }.subscribeOn(Schedulers.computation())
                .flatMap {


                    AppLog.logger.info("WorkManagerForSms_Perf", " - Кол-во звонков = ${it} - bOgrn = $bOgrn - ")

                    // Mode 0 and any mode other than 1 share the same capped logic; mode 1 always
                    // passes the full count.
                    when (mode) {

                        0 -> {
                            if(bOgrn){
                                if (it > 50) {
                                    getCalls(50)
                                } else {
                                    getCalls(it)
                                }
                            }
                            else {
                                getCalls(it)
                            }
                        }
                        1 -> {
                            getCalls(it)
                        }
                        else -> {
                            if(bOgrn){
                                if (it > 50) {
                                    getCalls(50)
                                } else {
                                    getCalls(it)
                                }
                            }
                            else {
                                getCalls(it)
                            }
                        }
                    }
                }
    }
}
