package com.syvarix.syvarix.model

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RealmModelStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** What the app does at each start. */
    private fun start() {
        Realm.init(app)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().schemaVersion(38L).build())
    }

    @Before
    fun clean() {
        File(app.filesDir, "default.realm").delete()
    }

    @Test
    fun storedObjectIsFoundByEqualToAfterRestart() {
        start()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.copyToRealm(PhoneRecord().apply { phone = "+100"; name = "Ann"; date = 5L }) }
        }
        start()
        Realm.getDefaultInstance().use { realm ->
            val found = realm.where(PhoneRecord::class.java).equalTo("phone", "+100").findFirst()
            assertEquals("Ann", found?.name)
            assertEquals(5L, found?.date)
            assertEquals(0L, realm.where(PhoneRecord::class.java).equalTo("phone", "+200").count())
        }
    }

    @Test
    fun copyToRealmOrUpdateReplacesByPrimaryKey() {
        start()
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.copyToRealmOrUpdate(PhoneRecord().apply { id = "p1"; name = "Ann" }) }
            realm.executeTransaction { it.copyToRealmOrUpdate(PhoneRecord().apply { id = "p1"; name = "Bob" }) }
            realm.executeTransaction { it.copyToRealmOrUpdate(PhoneRecord().apply { id = "p2"; name = "Cid" }) }
            val all = realm.where(PhoneRecord::class.java).findAll()
            assertEquals(listOf("Bob", "Cid"), all.map { it.name })
        }
    }
}
