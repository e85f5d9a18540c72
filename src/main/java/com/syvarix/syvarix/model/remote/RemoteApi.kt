package com.syvarix.syvarix.model.remote

import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.billing.subscription.SubscriptionStatus
import com.syvarix.syvarix.messaging.template.MessageTemplate
import com.syvarix.syvarix.migration.response.ChatHistory
import com.syvarix.syvarix.migration.response.ChatResponse
import com.syvarix.syvarix.model.ApiResponse
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.CompanyInfo
import com.syvarix.syvarix.model.DeviceDataOnlyIgnoreList
import com.syvarix.syvarix.utils.DataTransferManager.UserData
import io.reactivex.Observable
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url
import com.syvarix.syvarix.ui.fragment.otherservice.ApiResponse as ServiceResponse

typealias Fields = Map<String, @JvmSuppressWildcards Any?>

/**
 * The server's paths, as Retrofit calls them (ApiClient makes the calls). Bodies and answers are
 * JSON. RemoteApi.getInstance() is a thin name for ApiClient's instance.
 */
interface RemoteApi {
    @GET("config")
    fun getConfig(): Observable<SubscriptionInfo2>

    @POST("device")
    fun registerDevice(@Body body: Fields): Observable<SubscriptionInfo2>

    @POST("trial")
    fun activateTrial(): Observable<SubscriptionStatus>

    @POST("license")
    fun activateLicense(@Body body: Fields): Observable<ApiResponse>

    @GET("ignore-list")
    fun getIgnoreList(): Observable<DeviceDataOnlyIgnoreList>

    @PUT("ignore-list")
    fun updateIgnoreList(@Body data: DeviceDataOnlyIgnoreList): Observable<DeviceDataOnlyIgnoreList>

    @GET("user-data")
    fun getUserData(): Observable<UserData>

    @PUT("user-data")
    fun putUserData(@Body data: UserData): Observable<UserData>

    @GET("profile")
    fun getProfile(): Observable<BusinessCard>

    @POST("profile")
    fun createProfile(@Body card: BusinessCard): Observable<BusinessCard>

    @PUT("profile")
    fun updateProfile(@Body card: BusinessCard): Observable<BusinessCard>

    @GET("templates")
    fun getTemplate(): Observable<MessageTemplate>

    @POST("templates")
    fun postTemplate(@Body template: MessageTemplate): Observable<MessageTemplate>

    @PUT("templates")
    fun putTemplate(@Body template: MessageTemplate): Observable<MessageTemplate>

    @POST("templates/generated")
    fun createTemplates(@Body patterns: RequestBody): Observable<JSONObject>

    @GET("call-push-settings")
    fun getCallPushSettings(): Observable<CompanyInfo>

    @POST("call-push-settings")
    fun createCallPushSettings(@Body settings: CompanyInfo): Observable<CompanyInfo>

    @PUT("call-push-settings")
    fun updateCallPushSettings(@Body settings: CompanyInfo): Observable<CompanyInfo>

    @GET("chat")
    fun getChatHistory(@Query("before") before: Int?): Observable<ChatHistory>

    /** A message of the user to the support chat; answers the chat with it. */
    @POST("chat")
    fun searchChat(@Body body: Fields): Observable<ChatResponse>

    @POST("support")
    fun sendSupportReport(@Body body: Fields): Observable<Response<Void>>

    @POST("status")
    fun sendStatus(@Body body: Fields): Observable<JSONObject>

    @POST("status/history")
    fun addStatusHistory(@Body body: Fields): Observable<JSONObject>

    @POST("crm/message")
    fun sendAmoMessage(@Body body: Fields): Observable<JSONObject>

    @POST("crm/report")
    fun sendAmoReport(@Body body: Fields): Observable<JSONObject>

    @POST("whatsapp/check")
    fun sendCheckWhats(@Body body: Fields): Observable<JSONObject>

    @POST("statistics")
    fun sendStatistic(@Body body: Fields): Observable<JSONObject>

    @POST("statistics/permissions")
    fun sendPermissionsStat(@Body permissions: RequestBody): Observable<JSONObject>

    @POST("tutorials")
    fun sendTutorials(@Body body: Fields): Observable<JSONObject>

    @POST("push/received")
    fun sendPushId(@Body body: Fields): Observable<JSONObject>

    @POST("push/pending")
    fun checkPendingPushes(): Observable<JSONObject>

    @POST("subscriptions/google")
    fun sendGoogleSubs(@Body body: Fields): Observable<JSONObject>

    @GET
    fun requestJson(@Url url: String): Observable<JSONObject>

    /** A webhook of the user's own service (OtherService settings), at the URL they gave. */
    @POST
    fun sendToService(@Url url: String, @HeaderMap headers: Map<String, String>, @Body body: Fields): Observable<JSONObject>

    @POST
    fun testService(@Url url: String, @HeaderMap headers: Map<String, String>, @Body body: Fields): Observable<ServiceResponse>

    companion object {
        fun getInstance(): ApiClient = ApiClient.getInstance()
    }
}
