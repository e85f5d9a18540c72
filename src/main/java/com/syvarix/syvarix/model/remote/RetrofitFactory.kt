package com.syvarix.syvarix.model.remote

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.net.UnknownHostException

/**
 * Builds RemoteApi on Retrofit: Gson for the app's classes, org.json for JSONObject answers, RxJava 2
 * Observables run on the io scheduler. instance is a thin name for ApiClient's instance.
 */
object RetrofitFactory {
    /**
     * The setting that names the server: this system property holds its base URL
     * ("http://host:port/"). The code names no server, so while it is unset every request fails
     * with UnknownHostException, as without a network. LaunchApp and the tests set it.
     */
    const val BASE_URL_PROPERTY = "syvarix.api.url"

    val instance: ApiClient
        get() = ApiClient.getInstance()

    private var server: Pair<String, RemoteApi>? = null

    /** The server's RemoteApi for the base URL set now; rebuilt when the setting changes. */
    @Synchronized
    fun api(): RemoteApi {
        val url = System.getProperty(BASE_URL_PROPERTY)
            ?: throw UnknownHostException("no server set ($BASE_URL_PROPERTY)")
        server?.let { if (it.first == url) return it.second }
        return create(url).also { server = Pair(url, it) }
    }

    fun create(baseUrl: String): RemoteApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(JsonObjectConverter)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .build()
        .create(RemoteApi::class.java)

    /** An empty answer becomes an empty JSONObject. */
    private object JsonObjectConverter : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type, annotations: Array<Annotation>, retrofit: Retrofit
        ): Converter<ResponseBody, *>? =
            if (type != JSONObject::class.java) null
            else Converter<ResponseBody, JSONObject> { body -> body.string().let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
    }
}
