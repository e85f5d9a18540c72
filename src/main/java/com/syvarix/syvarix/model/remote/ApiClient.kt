package com.syvarix.syvarix.model.remote

import android.content.Context
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.billing.subscription.SubscriptionStatus
import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.migration.response.ChatHistory
import com.syvarix.syvarix.migration.response.ChatResponse
import com.syvarix.syvarix.model.ApiResponse
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.CompanyInfo
import com.syvarix.syvarix.model.DeviceDataOnlyIgnoreList
import com.syvarix.syvarix.ui.fragment.otherservice.ServiceSettings
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.DataTransferManager.UserData
import io.reactivex.Observable
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Response
import com.syvarix.syvarix.ui.fragment.otherservice.ApiResponse as ServiceResponse

/**
 * The app's client of its server (RemoteApi). One instance, made by init; getInstance(), instance,
 * getApi(), api, service, RemoteApi.getInstance() and RetrofitFactory.instance all name it. Each
 * request is made when subscribed, on the server RetrofitFactory's setting names at that moment.
 * Calls whose result no caller reads (sendStatus2 and the like) send and log their own result.
 */
class ApiClient private constructor() {

    private fun <T> call(request: (RemoteApi) -> Observable<T>): Observable<T> =
        Observable.defer { request(RetrofitFactory.api()) }

    private fun send(what: String, request: (RemoteApi) -> Observable<JSONObject>) {
        call(request).subscribe(
            { AppLog.logger.info(TAG, "$what: $it") },
            { AppLog.logger.error(TAG, "$what failed: $it") })
    }

    private fun json(text: String): RequestBody = RequestBody.create(MediaType.parse("application/json"), text)

    // config, device, trial, licence

    fun getConfig(): Observable<SubscriptionInfo2> = call { it.getConfig() }

    fun getConfig2(): Observable<SubscriptionInfo2> = getConfig()

    fun loadConfig(): Observable<SubscriptionInfo2> = getConfig()

    fun getDeviceData(): Observable<SubscriptionInfo2> = getConfig()

    fun getSubscriptionInfo(): Observable<SubscriptionInfo2> = getConfig()

    fun registerDevice(country: String? = null): Observable<SubscriptionInfo2> =
        call { it.registerDevice(mapOf("country" to country)) }

    fun activateTrial(): Observable<SubscriptionStatus> = call { it.activateTrial() }

    fun createTrialDevice(): Observable<SubscriptionStatus> = activateTrial()

    fun createDeviceActivateTrial2(): Observable<SubscriptionStatus> = activateTrial()

    fun activateLicense(key: String?): Observable<ApiResponse> = call { it.activateLicense(mapOf("key" to key)) }

    // the device's blacklist and auto-replies kept on the server; none yet is an HTTP 404 error

    fun getIgnoreList(): Observable<DeviceDataOnlyIgnoreList> = call { it.getIgnoreList() }

    fun updateIgnoreList(data: DeviceDataOnlyIgnoreList): Observable<DeviceDataOnlyIgnoreList> =
        call { it.updateIgnoreList(data) }

    // all the user's data (the data backup's server copy); none yet is an HTTP 404 error

    fun getUserData(): Observable<UserData> = call { it.getUserData() }

    fun putUserData(data: UserData): Observable<UserData> = call { it.putUserData(data) }

    // profile card

    val profile: Observable<BusinessCard>
        get() = call { it.getProfile() }

    /** (1, card) when the server has a card; none yet is an HTTP 404 error. */
    fun getProfileWithStatus(): Observable<Pair<Int, BusinessCard?>> = profile.map { Pair(1, it) }

    fun createProfile(card: BusinessCard): Observable<BusinessCard> = call { it.createProfile(card) }

    fun createProfile2(card: BusinessCard): Observable<BusinessCard> = createProfile(card)

    fun updateProfile(card: BusinessCard): Observable<BusinessCard> = call { it.updateProfile(card) }

    fun saveOrChangeUrlProfile(card: BusinessCard): Observable<BusinessCard> = updateProfile(card)

    // templates

    fun getTemplate(): Observable<MessageTemplate> = call { it.getTemplate() }

    fun postTemplate(template: MessageTemplate): Observable<MessageTemplate> = call { it.postTemplate(template) }

    fun putTemplate(template: MessageTemplate): Observable<MessageTemplate> = call { it.putTemplate(template) }

    /** [patterns] is the JSON array of the generated patterns. */
    fun createTemplates2(patterns: String): Observable<JSONObject> = call { it.createTemplates(json(patterns)) }

    // call-back push settings: (1, settings) when the server has them, as the local ones

    val settings2: Observable<Pair<Int, CompanyInfo?>>
        get() = call { it.getCallPushSettings() }.map { Pair(1, it) }

    fun createCallPushSettings2(settings: CompanyInfo): Observable<CompanyInfo> =
        call { it.createCallPushSettings(settings) }

    fun updateCallPushSettings2(settings: CompanyInfo): Observable<CompanyInfo> =
        call { it.updateCallPushSettings(settings) }

    // support chat

    fun getChatHistory(): Observable<ChatHistory> = call { it.getChatHistory(null) }

    /** The page of messages older than [startId]. */
    fun getChatHistoryAfter(startId: Int): Observable<ChatHistory> = call { it.getChatHistory(startId) }

    fun searchChat(text: String): Observable<ChatResponse> = call { it.searchChat(mapOf("text" to text)) }

    fun sendSupportReport(deviceId: String?, contact: String?, text: String?): Observable<Response<Void>> =
        call { it.sendSupportReport(mapOf("device_id" to deviceId, "contact" to contact, "text" to text)) }

    fun sendTutorials(deviceId: String?, number: String?, text: String?): Observable<JSONObject> =
        call { it.sendTutorials(mapOf("device_id" to deviceId, "number" to number, "text" to text)) }

    // message statuses, sent and forgotten

    fun sendStatus(id: String?, status: String?) = sendStatus2(id, status)

    fun sendStatus2(id: String?, status: String?, errorText: String? = null) =
        send("status $id $status") { it.sendStatus(mapOf("id" to id, "status" to status, "error_text" to errorText)) }

    fun setErrorSentState(id: String?, status: String?, errorText: String?) = sendStatus2(id, status, errorText)

    fun addStatusHistory(id: String?, status: String?, info: String?) =
        send("status history $id $status") { it.addStatusHistory(mapOf("id" to id, "status" to status, "info" to info)) }

    fun sendCheckWhats(number: String?, showSnack: Boolean, state: String?, oneSignalId: String?) =
        send("whatsapp check $number") {
            it.sendCheckWhats(mapOf("number" to number, "show_snack" to showSnack, "state" to state, "onesignal_id" to oneSignalId))
        }

    // CRM

    fun sendAmoMessage(phone: String?, name: String?, info: String?, deviceId: String?): Observable<JSONObject> =
        call { it.sendAmoMessage(mapOf("phone" to phone, "name" to name, "info" to info, "device_id" to deviceId)) }

    fun sendAmoReport(phone: String?, title: String?, text: String?, page: String?): Observable<JSONObject> =
        call { it.sendAmoReport(mapOf("phone" to phone, "title" to title, "text" to text, "page" to page)) }

    // statistics, push, purchases

    fun sendStatisticToServer(
        countWhBottomFastOpen: Int, countWhOpen: Int, countWhFastOpen: Int, countWhJournalOpen: Int,
        massSendCount: Int, countCreated: Int, countFailed: Int, countSent: Int, lastCreation: Long,
        patterns: String?, ffsSmsCount: String?
    ): Observable<JSONObject> = call {
        it.sendStatistic(mapOf(
            "count_wh_bottom_fast_open" to countWhBottomFastOpen, "count_wh_open" to countWhOpen,
            "count_wh_fast_open" to countWhFastOpen, "count_wh_journal_open" to countWhJournalOpen,
            "mass_send_count" to massSendCount, "count_created" to countCreated, "count_failed" to countFailed,
            "count_sent" to countSent, "last_creation" to lastCreation, "patterns" to patterns,
            "ffs_sms_count" to ffsSmsCount))
    }

    /** [permissions] is a JSON object. */
    fun sendPermissionsStat(permissions: String): Observable<JSONObject> = call { it.sendPermissionsStat(json(permissions)) }

    fun sendPushId2(pushId: String?): Observable<JSONObject> = call { it.sendPushId(mapOf("push_id" to pushId)) }

    fun checkPendingPushes(): Observable<JSONObject> = call { it.checkPendingPushes() }

    fun sendGoogleSubs2(
        active: Boolean, label: String? = null, date: Long? = null, code: String? = null, status: String? = null
    ): Observable<JSONObject> = call {
        it.sendGoogleSubs(mapOf("active" to active, "label" to label, "date" to date, "code" to code, "status" to status))
    }

    fun requestJson(url: String): Observable<JSONObject> = call { it.requestJson(url) }

    // the user's own service (webhook), at its URL, not the app's server

    fun sendOtherServerData(
        url: String, apiKey: String?, type: Int, subType: Int, count: Int, name: String?, phone: String?,
        message: String?, status: String?, date: Long, managerId: String?, deviceName: String?, pushId: String?
    ): Observable<JSONObject> = Observable.defer {
        RetrofitFactory.create(root(url)).sendToService(url, mapOf("Servicekey" to apiKey.orEmpty()),
            serviceFields(type, subType, count, name, phone, message, status, date, pushId) +
                mapOf("idmanager" to managerId, "device_name" to deviceName))
    }

    /** Headers and body fields come from the settings' own keys, then the sample message. */
    fun testOtherServerData(
        settings: ServiceSettings, type: Int, subType: Int, count: Int, name: String?, phone: String?,
        message: String?, status: String?, date: Long, pushId: String?
    ): Observable<ServiceResponse> = Observable.defer {
        val url = settings.url.orEmpty()
        val keys = settings.customKeyValues.orEmpty().filterNotNull()
        val headers = keys.filter { it.isInHeaders }.associate { it.key.orEmpty() to it.valueAsText.second }
        val fields = keys.filter { !it.isInHeaders }.associate { it.key.orEmpty() to it.valueAsText.second }
        RetrofitFactory.create(root(url)).testService(url, headers,
            fields + serviceFields(type, subType, count, name, phone, message, status, date, pushId))
    }

    private fun root(url: String): String = HttpUrl.get(url).resolve("/")!!.toString()

    private fun serviceFields(
        type: Int, subType: Int, count: Int, name: String?, phone: String?, message: String?, status: String?,
        date: Long, pushId: String?
    ): Map<String, Any?> = mapOf(
        "type" to type, "sub_type" to subType, "count" to count, "name" to name, "phone" to phone,
        "message" to message, "status" to status, "date" to date, "push_id" to pushId)

    companion object {
        private const val TAG = "ApiClient"
        private var client: ApiClient? = null

        @Suppress("UNUSED_PARAMETER")
        fun init(app: Context) {
            client = ApiClient()
        }

        fun getInstance(): ApiClient = client ?: throw IllegalStateException("ApiClient.init was not called")

        @get:JvmName("instanceValue")
        val instance: ApiClient
            get() = getInstance()

        fun getApi(): ApiClient = getInstance()

        @get:JvmName("apiValue")
        val api: ApiClient
            get() = getInstance()

        val service: ApiClient
            get() = getInstance()
    }
}
