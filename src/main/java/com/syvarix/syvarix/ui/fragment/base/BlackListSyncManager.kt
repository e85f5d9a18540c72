package com.syvarix.syvarix.ui.fragment.base

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.syvarix.model.BlackNumbersAndAutoReply
import com.syvarix.syvarix.model.DeviceDataOnlyIgnoreList
import com.syvarix.syvarix.model.data.calls.CallRecord
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import io.reactivex.Observable
import org.json.JSONObject

/**
 * Keeps the blacklist and the auto-replies on the server: one record per device
 * (DeviceDataOnlyIgnoreList) holding both lists as JSON text. An upload always sends both local
 * lists, so the server's record mirrors the device.
 */
class BlackListSyncManager {

    /** The server's lists; null where the server holds none. */
    class SyncPayload(val autoReplies: List<AutoReplyRule2>?, val blackNumbers: List<CallRecord>?)

    private val gson = Gson()

    private fun download(): Observable<SyncPayload> =
        ApiClient.getInstance().getIgnoreList().map { record ->
            val lists = record.blackNumAndReplys
            SyncPayload(
                lists?.autoreplys?.let { gson.fromJson<List<AutoReplyRule2>>(it, object : TypeToken<List<AutoReplyRule2>>() {}.type) },
                lists?.ignore_numbers?.let { gson.fromJson<List<CallRecord>>(it, object : TypeToken<List<CallRecord>>() {}.type) })
        }

    private fun upload(): Observable<DeviceDataOnlyIgnoreList> =
        BlackListUtil.getInstance().getBlackNumbers().take(1).flatMap { numbers ->
            val replies = AutoReplyMsgUtils.getInstanceLazy().getList()
            val lists = BlackNumbersAndAutoReply(gson.toJson(numbers), gson.toJson(replies), null)
            ApiClient.getInstance().updateIgnoreList(DeviceDataOnlyIgnoreList(PrefHelper.getInstance().getDeviceId(), lists))
        }

    /** Sends the local lists; the result is only logged. */
    fun uploadIgnoreList() {
        upload().subscribe({ AppLog.logger.info(TAG, "uploaded") }, { AppLog.logger.error(TAG, "upload failed: $it") })
    }

    /** (true, the server's numbers) when the server holds more numbers than the phone; a server without a record counts as empty. */
    fun downloadIgnoreList(): Observable<Pair<Boolean, List<CallRecord>>> =
        download()
            .onErrorResumeNext { e: Throwable ->
                if (e is HttpException && e.code() == 404) Observable.just(SyncPayload(null, null)) else Observable.error(e)
            }
            .flatMap { server -> BlackListUtil.getInstance().getBlackNumbers().take(1)
                .map { local -> Pair((server.blackNumbers?.size ?: 0) > local.size, server.blackNumbers ?: emptyList()) } }

    /** Adds the server's numbers to the local blacklist; the result is only logged. */
    fun downloadAndUpdateIgnoreList() {
        downloadIgnoreList()
            .flatMap { BlackListUtil.getInstance().saveBlackNumbers(it.second) }
            .subscribe({ AppLog.logger.info(TAG, "downloaded") }, { AppLog.logger.error(TAG, "download failed: $it") })
    }

    /** (1, replies saved) when the server holds auto-replies, else (0, 0). */
    fun syncAutoReplyList(): Observable<Pair<Int, Int>> =
        download().flatMap { payload ->
            val replies = payload.autoReplies ?: return@flatMap Observable.just(Pair(0, 0))
            Observable.fromIterable(replies)
                .flatMap { AutoReplyMsgUtils.getInstanceLazy().saveReply(it) }
                .filter { it }
                .count()
                .map { Pair(1, it.toInt()) }
                .toObservable()
        }

    fun uploadAutoReplyList(): Observable<DeviceDataOnlyIgnoreList> = upload()

    fun exportAutoReplies(): Observable<JSONObject> = upload().map { JSONObject(gson.toJson(it)) }

    fun fetchAutoReplyAndBlackNumbers(): Observable<Pair<Int, SyncPayload>> = download().map { Pair(1, it) }

    companion object {
        private const val TAG = "BlackListSyncManager"
    }
}
