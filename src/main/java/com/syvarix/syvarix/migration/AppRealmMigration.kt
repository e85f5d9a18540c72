/*
 * Upgrades an on-device Realm database schema one step at a time, from the version it was stored
 * at to the newest layout this code knows. A single migrate method keeps a local version counter
 * and walks a long chain of if blocks. Each block matches one version number and edits the
 * DynamicRealm schema: it creates classes, or adds, renames and tightens fields. It then moves the
 * counter on, so the next block matches in the same call. New fields on existing classes are often
 * followed by transform, which writes a starting value into every stored row, and classes that
 * others link to are created before the link fields that point at them.
 */
package com.syvarix.syvarix.migration

import android.content.Context
import com.syvarix.syvarix.utils.AppLog
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmObjectSchema

/**
 * Realm calls a RealmMigration when the stored schema version is older than the one the
 * configuration asks for; migrate is the only member and does all the work.
 */
class AppRealmMigration(applicationContext: Context) : RealmMigration {
    /**
     * The result is the mutated schema, not a return value. version starts at oldVersion and moves
     * forward block by block, so an oldVersion of 20 runs the blocks for 20, 21, 22 and on through
     * the end of the chain. newVersion is only written to the log; which blocks run depends on
     * version alone.
     */
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        // DynamicRealm exposes an editable schema
        // each step upgrades the schema by one version and falls through to the next one
        var version = oldVersion
        // The dashed banner and the version pair open this run in the log; the steps for 12 and 16
        // print the same dashes when they finish, which separates runs and steps in the output.
        AppLog.logger.info("MyMigration", "------------------------------------")
        AppLog.logger.info("MyMigration", "oldVersion = $oldVersion newVersion $newVersion")
        // realm is nullable and schema is null with it. The ?. calls in the first blocks then do
        // nothing, while blocks that use schema!! throw NullPointerException when they are
        // reached.
        val schema = realm?.schema

        println("oldVersion=$oldVersion")
        // Step 0 to 1 creates ChatMsg with an int primary key and extends the existing Pattern and
        // GoogleSubscription classes. The transforms give every stored row a category of 0 and an
        // empty purchaseId string instead of leaving the new string empty of any value.
        if (version == 0L) {
            schema?.create("ChatMsg")
                ?.addField("id", Int::class.java, FieldAttribute.PRIMARY_KEY)
                ?.addField("previous_message_id", Int::class.java)
                ?.addField("type", Int::class.java)
                ?.addField("long", Long::class.java)
                ?.addField("message", String::class.java)
            // get returns the schema of an existing class, and addField and transform both return
            // that same schema, so each chain keeps working on one class.
            schema?.get("Pattern")
                ?.addField("category", Int::class.java)
                ?.transform { it.setInt("category", 0) }
            schema?.get("GoogleSubscription")
                ?.addField("purchaseId", String::class.java)?.transform { it.setString("purchaseId", "") }
            version++
        }

        // Versions 1 and 2 carry no schema change; their blocks only move the counter on, so a
        // database stored at 1 or 2 still goes on to step 3.
        if (version == 1L) {
            version++
        }


        if (version == 2L) {
            println(oldVersion.toString())

            version++
        }

        // Step 3 creates CallEvent, keyed by a string id, and adds callId to Message, filling it
        // with an empty string on every existing message.
        if (version == 3L) {
            schema?.create("CallEvent")
                ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                ?.addField("time", Long::class.java)
                ?.addField("status", Int::class.java)
                ?.addField("info", String::class.java)
            schema?.get("Message")
                ?.addField("callId", String::class.java)?.transform { it.setString("callId", "") }

            version++
        }

        // Step 4 adds fromSim to Message with no transform, so existing messages hold null there,
        // and renames fields on Pattern and ChatMsg. renameField keeps the stored values under the
        // new name and needs the old name to exist on the class.
        if (version == 4L) {
            schema?.get("Message")
                ?.addField("fromSim", String::class.java)

            schema?.get("Pattern")
                ?.renameField("default", "isDefaultPattern")

            // The ChatMsg renames run in order on the same schema: type becomes typeRealm, then
            // long becomes longRealm.
            schema?.get("ChatMsg")
                ?.renameField("type", "typeRealm")
                ?.renameField("long", "longRealm")
            version++
        }


        // Step 5 creates ProfileDTOFix without checking contains first; here the id is both
        // PRIMARY_KEY and REQUIRED. create throws when the class already exists, which is why the
        // later copies of this class definition check contains first.
        if (version == 5L) {
            schema?.create("ProfileDTOFix")
                ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                ?.addField("company", String::class.java)
                ?.addField("description", String::class.java)
                ?.addField("phone", String::class.java)
                ?.addField("site", String::class.java)
                ?.addField("whatsapp", String::class.java)
                ?.addField("viber", String::class.java)
                ?.addField("url", String::class.java)
                ?.addField("email", String::class.java)
                ?.addField("vk", String::class.java)
                ?.addField("fb", String::class.java)
                ?.addField("instagram", String::class.java)
                ?.addField("twitter", String::class.java)
                ?.addField("telegram", String::class.java)
                ?.addField("skype", String::class.java)
                ?.addField("url_enabled", Boolean::class.java)
            version++
        }


        // Step 6 moves the counter only when ProfileDTOFix is missing and gets created here. If
        // the class exists, version stays 6, the step-7 block does not match, and control reaches
        // the version < 10 block. Example: oldVersion 5 creates the class at step 5, reaches 6,
        // finds it present, and continues at the < 10 block, which jumps to 11.
        if (version == 6L) {
            // schema!! throws NullPointerException when realm was null; past this point schema is
            // known to be non-null, so the ?. on the next line always goes through.
            if (!schema!!.contains("ProfileDTOFix")) {
                schema?.create("ProfileDTOFix")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                    ?.addField("company", String::class.java)
                    ?.addField("description", String::class.java)
                    ?.addField("phone", String::class.java)
                    ?.addField("site", String::class.java)
                    ?.addField("whatsapp", String::class.java)
                    ?.addField("viber", String::class.java)
                    ?.addField("url", String::class.java)
                    ?.addField("email", String::class.java)
                    ?.addField("vk", String::class.java)
                    ?.addField("fb", String::class.java)
                    ?.addField("instagram", String::class.java)
                    ?.addField("twitter", String::class.java)
                    ?.addField("telegram", String::class.java)
                    ?.addField("skype", String::class.java)
                    ?.addField("url_enabled", Boolean::class.java)
                version++
            }
        }

        // Step 7 adds orderId and purchaseToken only when GoogleSubscription exists, and only then
        // advances to 8. Without the class the counter stays at 7 and the < 10 block takes over.
        if (version == 7L) {
            if (schema!!.contains("GoogleSubscription")) {
                schema?.get("GoogleSubscription")
                    ?.addField("orderId", String::class.java)
                    ?.addField("purchaseToken", String::class.java)
                version++
            }
        }

        // Catch-all for any counter still below 10 at this point, such as 6, 7, 8 or 9, which
        // jumps straight to 11. The test is strict, so a counter of exactly 10 does not enter here
        // and also matches none of the later blocks, which begin at 11.
        if (version < 10L) {
            val schemaGoogleSubscriptionList = schema?.get("GoogleSubscription")?.fieldNames
            // fieldNames counts every field of the class, so the two strings are added only when
            // GoogleSubscription has exactly four fields. Example: with four fields the class ends
            // with six; with any other count, or no class at all (size is null), nothing is added.
            if (schemaGoogleSubscriptionList?.size == 4) {
                schema?.get("GoogleSubscription")
                    ?.addField("orderId", String::class.java)
                    ?.addField("purchaseToken", String::class.java)
            }

            version = 11L
        }

        // Step 11 creates the two call push classes, each only if absent, and always advances to
        // 12. CallPushSettingsData is keyed by a required int idInt and CallPushData by a required
        // string idString.
        if (version == 11L) {


            if (!schema!!.contains("CallPushSettingsData")) {
                schema!!.create("CallPushSettingsData")
                    ?.addField("idInt", Int::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("address", String::class.java)
                    ?.addField("company", String::class.java)
                    ?.addField("email", String::class.java)
                    ?.addField("enabled", Boolean::class.java)
            }
            if (!schema!!.contains("CallPushData")) {
                schema!!.create("CallPushData")
                    ?.addField("idString", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("phone", String::class.java)
                    ?.addField("name", String::class.java)
                    ?.addField("date", Long::class.java)
                    ?.addField("isCalledByUser", Boolean::class.java)
            }
            version++

        }

        // Step 12 makes sure ProfileDTOFix carries regCardLink. A missing class is created with
        // its full field set including regCardLink; an existing one gets only that field, filled
        // with an empty string. One of the two branches always runs, so the counter always reaches
        // 13.
        if (version == 12L) {


            if (!schema!!.contains("ProfileDTOFix")) {
                AppLog.logger.info("MyMigration", "version = 12L create ProfileDTOFix")
                schema?.create("ProfileDTOFix")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                    ?.addField("company", String::class.java)
                    ?.addField("description", String::class.java)
                    ?.addField("phone", String::class.java)
                    ?.addField("site", String::class.java)
                    ?.addField("whatsapp", String::class.java)
                    ?.addField("viber", String::class.java)
                    ?.addField("url", String::class.java)
                    ?.addField("email", String::class.java)
                    ?.addField("vk", String::class.java)
                    ?.addField("fb", String::class.java)
                    ?.addField("instagram", String::class.java)
                    ?.addField("twitter", String::class.java)
                    ?.addField("telegram", String::class.java)
                    ?.addField("skype", String::class.java)
                    ?.addField("url_enabled", Boolean::class.java)
                    ?.addField("regCardLink", String::class.java)
                version++
            } else if (schema!!.contains("ProfileDTOFix")) {
                AppLog.logger.info("MyMigration", "version = 12L add Field ProfileDTOFix")
                schema?.get("ProfileDTOFix")?.addField("regCardLink", String::class.java)
                    ?.transform { it.setString("regCardLink", "") }
                version++
            }

            AppLog.logger.info("MyMigration", "------------------------------------")
        }

        // Step 13 adds the boolean fromPushNew to Message. The field counts taken before and after
        // are only logged, so the log shows the count going up by one.
        if (version == 13L) {


            schema?.get("Message")

            val schemaGmessageList = schema?.get("Message")?.fieldNames?.size

            AppLog.logger.info("MyMigration", "version = 13L Message size 1 = $schemaGmessageList")


            AppLog.logger.info("MyMigration", "version = 13L Message size = $schemaGmessageList")
            AppLog.logger.info("MyMigration", "version = 13L Message has field false")

            // Boolean::class.java is Java's primitive boolean, so the field is non-null and
            // existing messages read false without a transform.
            schema?.get("Message")?.addField("fromPushNew", Boolean::class.java)


            val schemaGmessageList2 = schema?.get("Message")?.fieldNames?.size
            AppLog.logger.info("MyMigration", "version = 13L Message size 2 = $schemaGmessageList2")
            version++
        }



        // Step 14 creates PatternListGet, a string primary key plus a patterns string, if it is
        // not there yet, and always advances.
        if (version == 14L) {

            if (!schema!!.contains("PatternListGet")) {
                AppLog.logger.info("MyMigration", "version = 14L create PatternListGet")
                schema?.create("PatternListGet")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                    ?.addField("patterns", String::class.java)
            }
            version++
        }

        // Step 15 adds the int icountSend to Message and logs the Message field count before and
        // after the add.
        if (version == 15L) {

            schema?.get("Message")

            val schemaGmessageList = schema?.get("Message")?.fieldNames?.size
            AppLog.logger.info("MyMigration", "version = 13L Message size 1 = $schemaGmessageList")
            schema?.get("Message")?.addField("icountSend", Int::class.java)

            val schemaGmessageList2 = schema?.get("Message")?.fieldNames?.size
            AppLog.logger.info("MyMigration", "version = 13L Message size 2 = $schemaGmessageList2")


            version++

        }

        // Step 16 brings ProfileDTOFix up to the soc_ and name fields. A missing class is created
        // with the whole field set; an existing one gets the six new fields, each set to an empty
        // string. The step then extends CallPushSettingsData, creates DialogChatContacts if absent
        // and adds three file fields to Pattern.
        if (version == 16L) {


            if (!schema!!.contains("ProfileDTOFix")) {
                AppLog.logger.info("MyMigration", "version = 17L create ProfileDTOFix")
                schema?.create("ProfileDTOFix")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                    ?.addField("company", String::class.java)
                    ?.addField("description", String::class.java)
                    ?.addField("phone", String::class.java)
                    ?.addField("site", String::class.java)
                    ?.addField("whatsapp", String::class.java)
                    ?.addField("viber", String::class.java)
                    ?.addField("url", String::class.java)
                    ?.addField("email", String::class.java)
                    ?.addField("vk", String::class.java)
                    ?.addField("fb", String::class.java)
                    ?.addField("instagram", String::class.java)
                    ?.addField("twitter", String::class.java)
                    ?.addField("telegram", String::class.java)
                    ?.addField("skype", String::class.java)
                    ?.addField("url_enabled", Boolean::class.java)
                    ?.addField("regCardLink", String::class.java)
                    ?.addField("soc_ok", String::class.java)
                    ?.addField("soc_youtube", String::class.java)
                    ?.addField("soc_appstore", String::class.java)
                    ?.addField("soc_googleplay", String::class.java)
                    ?.addField("soc_location", String::class.java)
                    ?.addField("name", String::class.java)

            } else if (schema!!.contains("ProfileDTOFix")) {
                AppLog.logger.info("MyMigration", "version = 17L add Field to ProfileDTOFix")
                // addField and transform alternate down this chain on the same schema, so each new
                // string starts as an empty string in stored rows.
                schema?.get("ProfileDTOFix")
                    ?.addField("soc_ok", String::class.java)?.transform { it.setString("soc_ok", "") }
                    ?.addField("soc_youtube", String::class.java)?.transform { it.setString("soc_youtube", "") }
                    ?.addField("soc_appstore", String::class.java)?.transform { it.setString("soc_appstore", "") }
                    ?.addField("soc_googleplay", String::class.java)?.transform { it.setString("soc_googleplay", "") }
                    ?.addField("soc_location", String::class.java)?.transform { it.setString("soc_location", "") }
                    ?.addField("name", String::class.java)?.transform { it.setString("name", "") }
            }
            // The schema!! above smart-casts schema to non-null, so get is called directly; a
            // missing CallPushSettingsData gives null, which only shows up in the log.
            val schemaGmessageList = schema.get("CallPushSettingsData")?.fieldNames?.size
            AppLog.logger.info("MyMigration", "version = 17L CallPushSettingsData size 1 = $schemaGmessageList")
            // greeting and calltoaction get no transform, so existing settings rows hold null in
            // both until step 27 calls setRequired on them.
            schema?.get("CallPushSettingsData")
                ?.addField("greeting", String::class.java)
                ?.addField("calltoaction", String::class.java)

            val schemaGmessageList2 = schema.get("CallPushSettingsData")?.fieldNames?.size
            AppLog.logger.info("MyMigration", "version = 17L CallPushSettingsData size 2 = $schemaGmessageList2")

            if (!schema!!.contains("DialogChatContacts")) {
                schema!!.create("DialogChatContacts")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("name", String::class.java)
                    ?.addField("number", String::class.java)
                    ?.addField("text", String::class.java)
                    ?.addField("reqId", String::class.java)
                    ?.addField("reqIdLastMessage", String::class.java)
                    ?.addField("lTime", Long::class.java)
                    ?.addField("lTimeLastOpenWh", Long::class.java)
                    ?.addField("statusM", String::class.java)
            }
            // Every stored Pattern gets empty file_name and file_location strings and file_have
            // set to false.
            schema.get("Pattern")
                ?.addField("file_name", String::class.java)?.transform { it.setString("file_name", "") }
                ?.addField("file_location", String::class.java)?.transform { it.setString("file_location", "") }
                ?.addField("file_have", Boolean::class.java)?.transform { it.setBoolean("file_have", false) }

            version++;

            AppLog.logger.info("MyMigration", "------------------------------------")
        }

        // Step 17 creates the three auto-reply classes MDAutoReplyMsg, MDAutoReplyContactInfo and
        // MDAutoReplyHistoryMsg. Each create is guarded by contains, so a class that already
        // exists is kept as it is, and the step always advances to 18.
        if (version == 17L) {


            if (!schema!!.contains("MDAutoReplyMsg")) {
                schema.create("MDAutoReplyMsg")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("textIncomingMsg", String::class.java)
                    ?.addField("textOutMsg", String::class.java)
                    ?.addField("state", Boolean::class.java) //-- вкл/выкл рездел
                    ?.addField("time_create", Long::class.java)
                    ?.addField("minusWords", String::class.java)

                    ?.addField("priopitet", Int::class.java) //--Приоритет автоответчика Чтобы выбирать поочередно
                    ?.addField("icount_send", Int::class.java) //--Сколько раз отправить
                    ?.addField("iday_for_repeat_send", Int::class.java) //--Количество дней после которо можно отправить еще раз автоответ
                    ?.addField("sspecr_regex", String::class.java) //--Специальное или регулярное выражение для замены текста
                    ?.addField("signore_contact_info", String::class.java)
                    ?.addField("sspec_target_number", String::class.java) //--Номер целевого абонента, куда отправить текст

                    ?.addField("itype_usl_send", Int::class.java) //-- Тип при котором необходимо отправить //--первое сообщение, входящий текст
                    ?.addField("itype_first_msg", Int::class.java) //-- Тип первого сообщения
            }

            if (!schema.contains("MDAutoReplyContactInfo")) {
                schema.create("MDAutoReplyContactInfo")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("name", String::class.java)
                    ?.addField("number", String::class.java)
                    ?.addField("last_incoming_text", String::class.java)
                    ?.addField("new_incoming_text", String::class.java)
                    ?.addField("last_send_text", String::class.java)
                    ?.addField("last_send_text_prioritet", Int::class.java)
                    ?.addField("last_msg_id", String::class.java)
                    ?.addField("last_msg_time", Long::class.java)
                    ?.addField("last_msg_type", String::class.java)
                    ?.addField("last_msg_welkome_time", Long::class.java)
                    ?.addField("time_create", Long::class.java)
                    ?.addField("bIsIgnore", Boolean::class.java)
                    ?.addField("bIsGroup", Boolean::class.java)
                    ?.addField("lastpackName", String::class.java)
            }

            if (!schema.contains("MDAutoReplyHistoryMsg")) {
                schema.create("MDAutoReplyHistoryMsg")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)

                    ?.addField("textIncomingMsg", String::class.java)
                    ?.addField("textOutMsg", String::class.java)

                    ?.addField("autoreply_msg_id", String::class.java)
                    ?.addField("nameAdress", String::class.java)
                    ?.addField("numberAdress", String::class.java)
                    ?.addField("time_create", Long::class.java)

                    ?.addField("priopitet", Int::class.java)
                    ?.addField("type_usl_autoreply", Int::class.java)
                    ?.addField("from_pack_name", String::class.java)
                    ?.addField("bFromGroup", Boolean::class.java)

            }
            version++;
        }


        // Step 18 gives MDAutoReplyMsg and MDAutoReplyHistoryMsg the same three file fields, with
        // empty strings and false as starting values. Both classes exist after step 17, whichever
        // branch it took, so get finds them here.
        if (version == 18L) {

            schema?.get("MDAutoReplyMsg")?.addField("file_name", String::class.java)?.transform { it.setString("file_name", "") }
                ?.addField("file_location", String::class.java)?.transform { it.setString("file_location", "") }
                ?.addField("file_have", Boolean::class.java)?.transform { it.setBoolean("file_have", false) }


            schema?.get("MDAutoReplyHistoryMsg")
                ?.addField("file_name", String::class.java)?.transform { it.setString("file_name", "") }
                ?.addField("file_location", String::class.java)?.transform { it.setString("file_location", "") }
                ?.addField("file_have", Boolean::class.java)?.transform { it.setBoolean("file_have", false) }


            version++;

        }

        // Step 19 adds eleven fields to Message, each filled with an empty string, false or 0 on
        // every stored message. It also adds one flag each to MDAutoReplyMsg and CallPushData.
        if (version == 19L) {

            schema?.get("Message")
                ?.addField("nameFile", String::class.java)?.transform { it.setString("nameFile", "") }
                ?.addField("pathFile", String::class.java)?.transform { it.setString("pathFile", "") }
                ?.addField("bMsngrMessage", Boolean::class.java)?.transform { it.setBoolean("bMsngrMessage", false) }
                ?.addField("msngrSendStatus", Int::class.java)?.transform { it.setInt("msngrSendStatus", 0) }

                ?.addField("push_id", String::class.java)?.transform { it.setString("push_id", "") }
                ?.addField("messengerName", String::class.java)?.transform { it.setString("messengerName", "") }
                ?.addField("number_edit", String::class.java)?.transform { it.setString("number_edit", "") }
                ?.addField("bNeedSendSMSIfNotWa", Boolean::class.java)?.transform { it.setBoolean("bNeedSendSMSIfNotWa", false) }
                ?.addField("type_call", Int::class.java)?.transform { it.setInt("type_call", 0) }
                ?.addField("bisPlaner", Boolean::class.java)?.transform { it.setBoolean("bisPlaner", false) }
                ?.addField("messengerPackName", String::class.java)?.transform { it.setString("messengerPackName", "") }

            schema?.get("MDAutoReplyMsg")
                ?.addField("itype_action_callback", Boolean::class.java)?.transform { it.setBoolean("itype_action_callback", false) }

            schema?.get("CallPushData")
                ?.addField("isFromAutoReply", Boolean::class.java)?.transform { it.setBoolean("isFromAutoReply", false) }



            version++;

        }

        // Step 20 adds two booleans to Pattern and four fields to Message, each given its starting
        // value by a transform.
        if (version == 20L) {

            schema?.get("Pattern")
                ?.addField("file_separate", Boolean::class.java)?.transform { it.setBoolean("file_separate", false) }
                ?.addField("bNeedSendVCard", Boolean::class.java)?.transform { it.setBoolean("bNeedSendVCard", false) }
            schema?.get("Message")
                ?.addField("sidpreviousmsg", String::class.java)?.transform { it.setString("sidpreviousmsg", "") }


                ?.addField("bFileSiporate", Boolean::class.java)?.transform { it.setBoolean("bFileSiporate", false) }
                ?.addField("bNeedPreopened", Boolean::class.java)?.transform { it.setBoolean("bNeedPreopened", false) }
                ?.addField("bNeedSendVCard", Boolean::class.java)?.transform { it.setBoolean("bNeedSendVCard", false) }
            version++;

        }

        // Step 21 adds two flags to MDAutoReplyMsg and bNeedClickBack to Message. addField throws
        // when the name already exists, so the hasField checks let this step run against classes
        // that already have these fields.
        if (version == 21L) {
            val mdAutoReplyMsgSchema = schema?.get("MDAutoReplyMsg")


            // Each addField here is gated by the hasField(...) result for the same name. The transform is
            // a separate call and writes false into every existing row. When mdAutoReplyMsgSchema
            // is null, the condition is true but every ?. call inside does nothing.
            if (mdAutoReplyMsgSchema == null || !mdAutoReplyMsgSchema.hasField("bfile_seporate")) {
                mdAutoReplyMsgSchema?.addField("bfile_seporate", Boolean::class.java)
                mdAutoReplyMsgSchema?.transform { it.setBoolean("bfile_seporate", false) }
            }
            if (mdAutoReplyMsgSchema == null || !mdAutoReplyMsgSchema.hasField("bneed_send_vcard")) {
                mdAutoReplyMsgSchema?.addField("bneed_send_vcard", Boolean::class.java)
                mdAutoReplyMsgSchema?.transform { it.setBoolean("bneed_send_vcard", false) }
            }

            val messageSchema = schema?.get("Message")
            if (messageSchema == null || !messageSchema.hasField("bNeedClickBack")) {
                messageSchema?.addField("bNeedClickBack", Boolean::class.java)
                messageSchema?.transform { it.setBoolean("bNeedClickBack", false) }
            }

            version++;

        }

        // Step 22 adds sidpatternintegra to Pattern and two fields to Message, starting as empty
        // strings and 0.
        if (version == 22L) {

            schema?.get("Pattern")
                ?.addField("sidpatternintegra", String::class.java)?.transform { it.setString("sidpatternintegra", "") }

            schema?.get("Message")
                ?.addField("sTextSendIfNeed2", String::class.java)?.transform { it.setString("sTextSendIfNeed2", "") }
                ?.addField("iTypeFromPush", Int::class.java)?.transform { it.setInt("iTypeFromPush", 0) }

            version++;

        }

        // Step 23 adds bHaveWhtp and bHaveViber to Message, both false, and creates AmoSmsSaved,
        // keyed by a required string id, if it is absent.
        if (version == 23L) {

            schema?.get("Message")
                ?.addField("bHaveWhtp", Boolean::class.java)?.transform { it.setBoolean("bHaveWhtp", false) }
                ?.addField("bHaveViber", Boolean::class.java)?.transform { it.setBoolean("bHaveViber", false) }



            if (!schema!!.contains("AmoSmsSaved")) {
                schema?.create("AmoSmsSaved")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("number", String::class.java)
                    ?.addField("text", String::class.java)
                    ?.addField("hashmash", String::class.java)
                    ?.addField("created", Long::class.java)
            }
            version++

        }


        // Step 24 creates RealmModelStrTest first, because the arrayIgnorAutorepID list on
        // MDAutoReplyMsg below uses it as its link target; get returns null for a class that does
        // not exist yet.
        if (version == 24L) {

            if (!schema!!.contains("RealmModelStrTest")) {
                schema.create("RealmModelStrTest")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("sIdAutoRep", String::class.java)
            }

            schema.get("MDAutoReplyContactInfo")
                ?.addField("iCountCallBack", Int::class.java)?.transform { it.setInt("iCountCallBack", 0) }


            schema.get("MDAutoReplyHistoryMsg")
                ?.addField("idContact", String::class.java)?.transform { it.setString("idContact", "") }

            // addRealmListField gives each MDAutoReplyMsg row an empty list of RealmModelStrTest
            // links; the two fields after it start as 0 and an empty string.
            schema.get("MDAutoReplyMsg")
                ?.addRealmListField("arrayIgnorAutorepID", schema.get("RealmModelStrTest"))
                ?.addField("iTimePeriodForIgnore", Int::class.java)?.transform { it.setInt("iTimePeriodForIgnore", 0) }
                ?.addField("idAutoReplySendIfIgnoreTrue", String::class.java)?.transform { it.setString("idAutoReplySendIfIgnoreTrue", "") }




            // plannedTime and sendTime are added as primitive longs, and setNullable(true) then
            // lets them hold null. The transform still writes 0L, so existing rows start at 0
            // rather than null.
            schema.get("AmoSmsSaved")
                ?.addField("pushId", String::class.java)?.transform { it.setString("pushId", "") }
                ?.addField("fromPush", String::class.java)?.transform { it.setString("fromPush", "") }
                ?.addField("plannedTime", Long::class.java)?.setNullable("plannedTime", true)?.transform { it.setLong("plannedTime", 0L) }
                ?.addField("sendTime", Long::class.java)?.setNullable("sendTime", true)?.transform { it.setLong("sendTime", 0L) }

            version++;
        }

        // Step 25 adds statusCode to AmoSmsSaved, set to 0, and statusCodeHistory, which stays
        // null in existing rows.
        if (version == 25L) {
            schema?.get("AmoSmsSaved")
                ?.addField("statusCode", Int::class.java)?.transform { it.setInt("statusCode", 0) }
                ?.addField("statusCodeHistory", String::class.java)

            version++

        }

        // Step 26 adds a limit and two daily-send counters to Pattern with no transform; as
        // primitive int and long they read 0 in old rows.
        if (version == 26L) {

            schema?.get("Pattern")
                ?.addField("intLimit", Int::class.java)
                ?.addField("lLastTimeSend", Long::class.java)
                ?.addField("toDaySent", Int::class.java)

            version++

        }

        // Step 27 turns existing string fields, and CallEvent's id, into required ones.
        // setRequired needs the named field to exist on the class; a class missing from the schema
        // makes get return null, and the ?. call then does nothing.
        if (version == 27L) {

            schema?.get("CallEvent")?.setRequired("id", true)
            schema?.get("CallPushData")?.setRequired("phone", true)
            schema?.get("CallPushData")?.setRequired("name", true)
            schema?.get("CallPushSettingsData")?.setRequired("company", true)
            schema?.get("CallPushSettingsData")?.setRequired("address", true)
            schema?.get("CallPushSettingsData")?.setRequired("email", true)
            schema?.get("CallPushSettingsData")?.setRequired("greeting", true)
            schema?.get("CallPushSettingsData")?.setRequired("calltoaction", true)
            schema?.get("DialogChatContacts")?.setRequired("reqId", true)
            schema?.get("DialogChatContacts")?.setRequired("reqIdLastMessage", true)
            schema?.get("GoogleSubscription")?.setRequired("purchaseId", true)
            schema?.get("GoogleSubscription")?.setRequired("purchaseToken", true)

            schema?.get("GoogleSubscription")?.setRequired("orderId", true)

            schema?.get("MDAutoReplyHistoryMsg")?.setRequired("file_name", true)
            schema?.get("MDAutoReplyHistoryMsg")?.setRequired("file_location", true)
            schema?.get("MDAutoReplyMsg")?.setRequired("file_name", true)
            schema?.get("MDAutoReplyMsg")?.setRequired("file_location", true)
            schema?.get("Message")?.setRequired("callId", true)
            schema?.get("Message")?.setRequired("push_id", true)
            schema?.get("Message")?.setRequired("status", true)
            schema?.get("Message")?.setRequired("sTextSendIfNeed2", true)
            schema?.get("Pattern")?.setRequired("text", true)
            schema?.get("Pattern")?.setRequired("file_name", true)
            schema?.get("Pattern")?.setRequired("file_location", true)
            schema?.get("Pattern")?.setRequired("sidpatternintegra", true)

            schema?.get("PatternListGet")?.setRequired("id", true)
            schema?.get("PatternListGet")?.setRequired("patterns", true)


            // numberForEdits gets the same setRequired(..., true) call as the existing fields listed above,
            // right after it is added.
            schema?.get("Pattern")
                ?.addField("numberForEdits", String::class.java)?.setRequired("numberForEdits", true)
                ?.addField("needShow", Boolean::class.java)
            // iTypeMessage is a primitive int, so existing messages read 0.
            schema?.get("Message")?.addField("iTypeMessage", Int::class.java)


            version++
        }

        // Step 28 is the largest step. It creates MDAutoReplyOtzyvData, MDRMVariantsRelpy and
        // MDVariantNotCorrectLimit, each before the fields that link to it. It also adds company,
        // variant and limit fields to MDAutoReplyMsg, MDAutoReplyContactInfo, Message and
        // MDAutoReplyOtzyvData.
        if (version == 28L) {

            // timeLive is set to 0 on every row; idCompany and idInCompany stay null.
            schema?.get("MDAutoReplyMsg")
                ?.addField("idCompany", String::class.java)
                ?.addField("idInCompany", String::class.java)
                ?.addField("timeLive", Long::class.java)?.transform { it.setLong("timeLive", 0L) }


            // Created here so that the mdCreateCompanyData link on MDAutoReplyContactInfo below
            // has a target; MDRMVariantsRelpy plays the same role for araVariants.
            if (!schema!!.contains("MDAutoReplyOtzyvData")) {
                schema!!.create("MDAutoReplyOtzyvData")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("sNameCompany", String::class.java)
                    ?.addField("sDescription", String::class.java)
            }


            if (!schema!!.contains("MDRMVariantsRelpy")) {
                schema!!.create("MDRMVariantsRelpy")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("sVarText", String::class.java)
                    ?.addField("sIdMDAutoReply", String::class.java)
                    ?.addField("sIdMDAutoReplyPrevious", String::class.java)
            }

            schema?.get("Message")
                ?.addField("chbtSidCompanyAutoReply", String::class.java)?.transform { it.setString("chbtSidCompanyAutoReply", "") }
                ?.addField("chbtBCompleted", Boolean::class.java)?.transform { it.setBoolean("chbtBCompleted", false) }
                ?.addField("sCompanyId", String::class.java)?.transform { it.setString("sCompanyId", "") }




            // The list fields start empty on every contact row. The single mdCreateCompanyData
            // link is cleared with setNull, and araMessageForSend links to Message objects.
            schema?.get("MDAutoReplyContactInfo")
                ?.addField("pre_last_send_text", String::class.java)?.transform { it.setString("pre_last_send_text", "") }
                ?.addField("sidCompanyMainLevel", String::class.java)?.transform { it.setString("sidCompanyMainLevel", "") }
                ?.addField("sidCompanyLevel", String::class.java)?.transform { it.setString("sidCompanyLevel", "") }
                ?.addField("sidCompanyPrevius", String::class.java)?.transform { it.setString("sidCompanyPrevius", "") }
                ?.addField("lTimeWhenSendCompany", Long::class.java)?.transform { it.setLong("lTimeWhenSendCompany", 0L) }
                ?.addField("lTimeWhenSendLastVariant", Long::class.java)?.transform { it.setLong("lTimeWhenSendLastVariant", 0L) }
                ?.addRealmListField("rlmlistWaitIdReply", String::class.java)
                ?.addRealmListField("rlmListReplysHistoryCompany", String::class.java)
                ?.addRealmObjectField("mdCreateCompanyData", schema.get("MDAutoReplyOtzyvData"))?.transform { it.setNull("mdCreateCompanyData") }
                ?.addField("iCurrentActionMultiLevel", Int::class.java)?.transform { it.setInt("iCurrentActionMultiLevel", 0) }
                ?.addRealmListField("araMessageForSend", schema.get("Message"))
                ?.addRealmListField("arrayListIdAutoReplyCreated", String::class.java)
                ?.addRealmListField("arrayListIdAutoReplyCompanyCreated", String::class.java)
                ?.addField("toDayIsSend", Int::class.java)?.transform { it.setInt("toDayIsSend", 0) }
                ?.addField("lLastTimeSendForLimit", Long::class.java)?.transform { it.setLong("lLastTimeSendForLimit", 0L) }



            // The boolean and int fields start as false and 0. sTagName and numberWhoCanEdits are
            // made required right after being added and then set to an empty string on every row.
            schema?.get("MDAutoReplyMsg")
                // --Является ли многоуровневой компанией
                ?.addField("bIsCompany", Boolean::class.java)?.transform { it.setBoolean("bIsCompany", false) }
                ?.addRealmListField("araVariants", schema.get("MDRMVariantsRelpy"))

                // --тип действия, действие по нажатию на кнопку
                ?.addField("iTypeNavigationAction", Int::class.java)?.transform { it.setInt("iTypeNavigationAction", 0) }
                ?.addField("sTagName", String::class.java)?.setRequired("sTagName", true)?.transform { it.setString("sTagName", "") }
                ?.addField("intLimit", Int::class.java)?.transform { it.setInt("intLimit", 0) }
                ?.addField("numberWhoCanEdits", String::class.java)?.setRequired("numberWhoCanEdits", true)?.transform { it.setString("numberWhoCanEdits", "") }
                ?.addField("lLastTimeSend", Long::class.java)?.transform { it.setLong("lLastTimeSend", 0L) }
                ?.addField("toDaySent", Int::class.java)?.transform { it.setInt("toDaySent", 0) }

                ?.addField("iActionMultiLevel", Int::class.java)?.transform { it.setInt("iActionMultiLevel", 0) }
                // --ЕСли включено действие по нажатию на кнопку то автоответ работает только в случае если есть adn,otzovik, yelp...
                ?.addField("bWorkOnlyWhenCompany", Boolean::class.java)?.transform { it.setBoolean("bWorkOnlyWhenCompany", false) }
                //--где найдено ключевое слово ADN,otzovik, yelp...если нет, то обычное действие автоответчика
                ?.addRealmListField("araWhereUsing", String::class.java)


                //--Список Тегов которым ответить
                ?.addRealmListField("araWhoReportRec", String::class.java)
                //--Текст который необходимо отправить, если ключевое слово найдено, но дальше не пошли
                ?.addField("sTextIfNotVariants", String::class.java)?.transform { it.setString("sTextIfNotVariants", "") }

            // schema is non-null here after the earlier schema!!, so get is called directly; the
            // new string stays null in existing rows.
            schema.get("MDAutoReplyMsg")
                ?.addField("sTextSendIfLimitClient", String::class.java)


            schema?.get("MDAutoReplyContactInfo")
                ?.addField("iCountVarrianNotCorrect", Int::class.java)


            // MDVariantNotCorrectLimit must exist before the two addRealmObjectField calls below,
            // which give MDAutoReplyMsg and MDAutoReplyContactInfo a single link each to it.
            if (!schema!!.contains("MDVariantNotCorrectLimit")) {
                schema!!.create("MDVariantNotCorrectLimit")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("iActionIfVariantNotCorrectLimit", Int::class.java)
                    ?.addField("iLimitVariantNoCorrect", Int::class.java)
                    ?.addField("sTextIfVariantNotCorrectLimit", String::class.java)
            }

            // No transform follows, so existing rows start with no linked object in
            // mdVariantNotCorLimit.
            schema?.get("MDAutoReplyMsg")?.addRealmObjectField("mdVariantNotCorLimit", schema.get("MDVariantNotCorrectLimit"))
            schema?.get("MDAutoReplyContactInfo")?.addRealmObjectField("mdVariantNotCorLimit", schema.get("MDVariantNotCorrectLimit"))


            schema?.get("MDAutoReplyOtzyvData")
                ?.addField("sReqCode", String::class.java)

            // Nine strings and one boolean on MDAutoReplyMsg with no start value: old rows keep
            // null strings and false.
            schema?.get("MDAutoReplyMsg")
                ?.addField("sFileNameQRCode", String::class.java)
                ?.addField("sFilePatchQRCode", String::class.java)
                ?.addField("sUrlForQRCode", String::class.java)
                //--Номер автора сообщения
                ?.addField("sAuthorNumber", String::class.java)
                ?.addField("sAuthorContactInfoId", String::class.java)
                ?.addField("sAuthorReplyId", String::class.java)
                ?.addField("sTextForCompare", String::class.java)
                ?.addField("bNeedSendMessageForReportIfCompareText", Boolean::class.java)
                ?.addField("sIdReplySendIfCompareTrue", String::class.java)




            version++
        }





        // Step 29 adds sIdContactCard to Message and creates the call-log classes.
        // CallLogCustomRlm comes first because the rlmlistCallHistory list on ContactCardCall
        // links to it.
        if (version == 29L) {

            // The add is gated by hasField(...) on sIdContactCard. For String, javaObjectType and java
            // both give java.lang.String, so this is the same nullable string field as the others.
            schema?.get("Message")
                ?.let { msgSchema ->
                    if (!msgSchema.hasField("sIdContactCard")) {
                        msgSchema.addField("sIdContactCard", String::class.javaObjectType)
                    }
                }



            if (!schema!!.contains("CallLogCustomRlm")) {
                schema!!.create("CallLogCustomRlm")
                    ?.addField("id", String::class.java,
                        FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("number", String::class.java)
                    ?.addField("name", String::class.java)
                    ?.addField("date", Long::class.java)
                    ?.addField("type", Int::class.java)

            }


            // ContactCardCall also holds two string lists; all three lists start empty on new
            // objects.
            if (!schema!!.contains("ContactCardCall")) {
                schema!!.create("ContactCardCall")
                    ?.addField("id", String::class.java,
                        FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("name", String::class.java)
                    ?.addField("number", String::class.java)
                    ?.addField("numberPrefixUtils", String::class.java)
                    ?.addField("dateLastWhenCall", Long::class.java)
                    ?.addField("typeLastWhenCall", Int::class.java)
                    ?.addField("bIsContact", Boolean::class.java)
                    ?.addField("bInBlackList", Boolean::class.java)
                    ?.addField("lTimeCreate", Long::class.java)
                    ?.addField("lTimeUpdate", Long::class.java)
                    ?.addField("event_status", Int::class.java)
                    ?.addRealmListField("rlmlistCallHistory", schema.get("CallLogCustomRlm"))
                    ?.addRealmListField("rlmlistMessageIdSend", String::class.java)
                    ?.addRealmListField("rlmlistLogText", String::class.java) //--история отправки в виде текста
            }

            version++;

        }

        // Step 30 creates MDRecNotifyMsg before DialogChatContacts gets
        // rlmlistPRMessageHashAndTime, a list of links to it, along with a string list and an int.
        if (version == 30L) {
            if (!schema!!.contains("MDRecNotifyMsg")) {
                schema!!.create("MDRecNotifyMsg")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("sHashMessage", String::class.java)
                    ?.addField("lTimeWhenRec", Long::class.java)
                    ?.addField("iTypeMessanger", Int::class.java)
            }

            schema?.get("DialogChatContacts")
                ?.addRealmListField("rlmlistMessageHash", String::class.java)
                ?.addRealmListField("rlmlistPRMessageHashAndTime", schema.get("MDRecNotifyMsg"))
                ?.addField("iLastTypeMessenger", Int::class.java)




            version++;
        }

        // Step 31 adds the int iType to GoogleSubscription; old rows read 0.
        if (version == 31L) {
            schema?.get("GoogleSubscription")?.addField("iType", Int::class.java)
            version++;
        }

        // Step 32 adds four booleans and a description to MDAutoReplyContactInfo, a contact id
        // string to CallPushData and a flag to MDAutoReplyMsg, none of them with a transform.
        if (version == 32L) {

            schema?.get("MDAutoReplyContactInfo")?.addField("bIsCall", Boolean::class.java)?.addField("bIsContact", Boolean::class.java)?.addField("bNeedCallBack", Boolean::class.java)?.addField("bOpenWhatsApp", Boolean::class.java)?.addField("sDescription", String::class.java)
            schema?.get("CallPushData")?.addField("sIdChatBotContactInfo", String::class.java)
            schema?.get("MDAutoReplyMsg")?.addField("bAddToIgnoreList", Boolean::class.java)
            version++;
        }
        // Step 33 creates MDOtherServerKeyAndValue first, because MDOtherServer holds
        // arrayCustomKeyValue as a list of links to it; each create is skipped when its class
        // already exists.
        if (version == 33L) {

            if (!schema!!.contains("MDOtherServerKeyAndValue")) {
                schema.create("MDOtherServerKeyAndValue")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("sKey", String::class.java)
                    ?.addField("iType", Int::class.java)

                    ?.addField("valueString", String::class.java)
                    ?.addField("valueInt", Int::class.java)
                    ?.addField("valueLong", Long::class.java)
                    ?.addField("bInHeaders", Boolean::class.java)
                    ?.addField("bNeedInsert", Boolean::class.java)
                    ?.addField("bCanEditKey", Boolean::class.java)
                    ?.addField("bCanEditKeyValue", Boolean::class.java)
                    ?.addField("sDescriptionForInsertValue", String::class.java)
                    ?.addField("bNeedShowInMain", Boolean::class.java)
            }

            if (!schema!!.contains("MDOtherServer")) {
                schema.create("MDOtherServer")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("nameService", String::class.java)

                    ?.addField("bState", Boolean::class.java)
                    ?.addField("sUrl", String::class.java)
                    ?.addField("bNeedSendRecMessageWhatsApp", Boolean::class.java)
                    ?.addField("bNeedSendRecMessageWhatsAppFromContactForSendFile", Boolean::class.java)
                    ?.addField("bNeedSendRecMessageWhatsAppFromContactFromContactList", Boolean::class.java)
                    ?.addField("bNeedSendRecMessageWhatsAppFromGroup", Boolean::class.java)
                    ?.addField("iPackCodeForRecMessage", Int::class.java)
                    ?.addField("bNeedSendIntegration", Boolean::class.java)

                    ?.addField("bNeedSendAfterCall", Boolean::class.java)
                    ?.addField("bNeedSendFromJournal", Boolean::class.java)
                    ?.addField("bNeedSendWhatsVib", Boolean::class.java)
                    ?.addField("bNeedSendChatBotReply", Boolean::class.java)

                    ?.addRealmListField("arrayCustomKeyValue", schema.get("MDOtherServerKeyAndValue"))


                    ?.addField("bHideUrl", Boolean::class.java)
                    ?.addField("sSpecCode", String::class.java)
            }

            version++

        }

        // Step 34 adds two planner flags and a description string to Message.
        if (version == 34L) {

            schema?.get("Message")
                ?.addField("bFromPlanerResendOpenMsg", Boolean::class.java)
                ?.addField("bFromPlanerResendOpenMsgLast", Boolean::class.java)
                ?.addField("sDescription", String::class.java)

            version++;

        }

        // Step 35 creates MDFIle if it is absent, then gives Pattern, MDAutoReplyMsg and Message a
        // rlmlist_md_file list of links to it; Pattern and MDAutoReplyMsg also get a
        // json_array_mdfile string.
        if (version == 35L) {

            if (!schema!!.contains("MDFIle")) {
                schema.create("MDFIle")
                    ?.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                    ?.addField("slug", String::class.java)
                    ?.addField("name", String::class.java)
                    ?.addField("file_path_abs", String::class.java)
                    ?.addField("uri_file_provider", String::class.java)
                    ?.addField("uri_content_provider", String::class.java)
                    ?.addField("data_create", Long::class.java)
                    ?.addField("bFileValid", Boolean::class.java)
                    ?.addField("size", String::class.java)
                    ?.addField("type", Int::class.java)

            }

            // The MDFIle schema is kept in a local so the Pattern chain can pass it with !!
            // (throwing if get returned null) and the transforms can refer to it.
            var mdFileSchema: RealmObjectSchema? = null
            mdFileSchema = schema.get("MDFIle")


            // The transform runs getList on each existing row and clears the new list, leaving
            // every Pattern with an empty rlmlist_md_file; MDAutoReplyMsg gets the same treatment
            // below.
            schema.get("Pattern")
                ?.addField("json_array_mdfile", String::class.java)
                ?.addRealmListField("rlmlist_md_file", mdFileSchema!!)
                ?.transform { obj ->
                    if (mdFileSchema != null) obj.getList("rlmlist_md_file").clear()
                }

            schema.get("MDAutoReplyMsg")
                ?.addField("json_array_mdfile", String::class.java)
                ?.addRealmListField("rlmlist_md_file", schema.get("MDFIle"))
                ?.transform { obj ->
                    if (mdFileSchema != null) obj.getList("rlmlist_md_file").clear()
                }

            schema.get("Message")
                ?.addRealmListField("rlmlist_md_file", schema.get("MDFIle"))


            version++
        }
        // Step 36 adds bNeedUseTextAutoReply and sIdAutoReply to Pattern, with no start values.
        if (version == 36L) {

            schema?.get("Pattern")
                ?.addField("bNeedUseTextAutoReply", Boolean::class.java)
                ?.addField("sIdAutoReply", String::class.java)



            version++
        }

        // Step 37 adds bNeedAddToContactList and sAddNameContact to MDAutoReplyMsg. version is not
        // moved on here and is not read again before migrate returns.
        if (version == 37L) {

            schema?.get("MDAutoReplyMsg")
                ?.addField("bNeedAddToContactList", Boolean::class.java)
                ?.addField("sAddNameContact", String::class.java)
        }


    }
}
