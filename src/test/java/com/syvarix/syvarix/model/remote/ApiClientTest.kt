package com.syvarix.syvarix.model.remote

import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.syvarix.server.LocalServer
import com.syvarix.syvarix.model.BusinessCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ApiClient against the server stand-in: a request reaches it and the answer comes back mapped. */

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: LocalServer

    @Before
    fun start() {
        server = LocalServer.start("""{"version": "1.0"}""")
        System.setProperty(RetrofitFactory.BASE_URL_PROPERTY, server.url)
        ApiClient.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = server.stop()

    @Test
    fun profileSavedIsReadBack() {
        val api = ApiClient.getInstance()
        // no card on the server yet: the caller's error path gets the 404
        val error = api.getProfileWithStatus().firstOrError().map { "found" }
            .onErrorReturn { (it as HttpException).code().toString() }.blockingGet()
        assertEquals("404", error)

        val card = BusinessCard().apply { setCompany("Shop") }
        api.updateProfile(card).onErrorResumeNext(api.createProfile(card)).blockingFirst()
        val (status, read) = api.getProfileWithStatus().blockingFirst()
        assertEquals(1, status)
        assertEquals("Shop", read?.getCompany())
    }

    @Test
    fun licenceActivationIsRefused() {
        assertEquals("refused", ApiClient.getInstance().activateLicense("KEY-1").blockingFirst().status)
    }
}
