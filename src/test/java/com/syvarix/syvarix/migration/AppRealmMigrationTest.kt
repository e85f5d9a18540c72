package com.syvarix.syvarix.migration

import android.app.Application
import com.syvarix.syvarix.model.CompanyInfo
import com.syvarix.syvarix.model.MessageRecord
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppRealmMigrationTest {

    /** A store as an app at schema version 4 left it: a chat message and the call-push settings. */
    private val version4 = RealmMigration { realm, _, _ ->
        val schema = realm.schema
        schema.create("ChatMsg")
            .addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
            .addField("previous_message_id", Int::class.java)
            .addField("type", Int::class.java)
            .addField("long", Long::class.java)
            .addField("message", String::class.java)
        schema.create("Message")
            .addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
            .addField("status", String::class.java)
            .addField("callId", String::class.java)
        schema.create("CallPushSettingsData")
            .addField("idInt", Int::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
            .addField("address", String::class.java)
            .addField("company", String::class.java)
            .addField("email", String::class.java)
            .addField("enabled", Boolean::class.java)
        realm.createObject("ChatMsg", 7).apply {
            setInt("previous_message_id", 6)
            setInt("type", 2)
            setLong("long", 1234L)
            setString("message", "hi")
        }
        realm.createObject("CallPushSettingsData", 1).apply {
            setString("company", "Acme")
            setBoolean("enabled", true)
        }
    }

    private fun open(configuration: RealmConfiguration) {
        Realm.setDefaultConfiguration(configuration)
        Realm.getDefaultInstance().close()
    }

    @Test
    fun olderStoreIsMigratedAndReadThroughTheModels() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "default.realm").delete()
        Realm.init(app)
        open(RealmConfiguration.Builder().schemaVersion(0L).build())
        open(RealmConfiguration.Builder().schemaVersion(4L).migration(version4).build())

        open(RealmConfiguration.Builder().schemaVersion(38L).migration(AppRealmMigration(app)).build())
        Realm.getDefaultInstance().use { realm ->
            val message = realm.where(MessageRecord::class.java).equalTo("id", 7).findFirst()!!
            assertEquals(6, message.previousMessageId)
            assertEquals(2, message.type)
            assertEquals(1234L, message.timestamp)
            assertEquals("hi", message.message)
            val settings = realm.where(CompanyInfo::class.java).findFirst()!!
            assertEquals("Acme", settings.company)
            assertEquals(true, settings.enabled)
            assertEquals("", settings.greeting)
            assertEquals("", settings.address)
        }
    }

    @Test
    fun versionFourteenStoreThatHoldsPatternListGoesOnToTheLaterSteps() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "default.realm").delete()
        Realm.init(app)
        open(RealmConfiguration.Builder().schemaVersion(0L).build())
        open(RealmConfiguration.Builder().schemaVersion(14L).migration(RealmMigration { realm, _, _ ->
            realm.schema.create("PatternListGet").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("patterns", String::class.java)
            realm.schema.create("Message").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("status", String::class.java).addField("callId", String::class.java)
        }).build())
        var countField = false
        open(RealmConfiguration.Builder().schemaVersion(38L).migration(RealmMigration { realm, old, new ->
            AppRealmMigration(app).migrate(realm, old, new)
            countField = realm.schema.get("Message")!!.hasField("icountSend") // the step from 15
        }).build())
        assertTrue(countField)
    }
}
