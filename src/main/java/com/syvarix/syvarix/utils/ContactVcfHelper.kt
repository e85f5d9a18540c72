/*
 * Builds a vCard file for the user's saved business-card profile and records its path in
 * PrefHelper under KEY_PATCH_FILE_VCF_GENERATED, where getVcfStatus later looks for it.
 * generateVcf loads the first BusinessCard from Realm and first tries to write the vCard text
 * directly to external storage. If that fails, it inserts a temporary device contact, schedules a
 * worker to delete that contact after five minutes, and exports the contact's vCard through the
 * contacts provider into a file. Further helpers look up a contact by name and expose the stored
 * profile as RxJava observables.
 */
package com.syvarix.syvarix.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.realm.Realm
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.Calendar
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Holds the Context used for string resources, permission checks, the content resolver and
 * WorkManager. The only mutable state is vcfFile; everything else passes between methods as Pair
 * results.
 */
class ContactVcfHelper(val context: Context) {

    /**
     * Tag passed to AppLog in most of the log calls below; some calls use their own literal tags.
     */
    private val logTag = "VCardUtils"

    /**
     * Set by createVcfFile to the file it is about to write, before any content is written, so it
     * can still point at a partial file if writing throws.
     */
    private var vcfFile: File? = null
    /**
     * Folder name appended to the external storage root. Only createVcfFile uses it; the
     * contact-export paths write to the storage root itself.
     */
    private val vcfDirName = "/syvarix_vcf"

    /**
     * Resource factory for getRealmProfileObservable: Observable.using calls it once per
     * subscription to open a Realm instance.
     */
    private object RealmOpener : Callable<Realm> {
        override fun call(): Realm {
            return Realm.getDefaultInstance()
        }
    }

    /**
     * Runs the profile query against the Realm opened by RealmOpener. It emits (1, profile) when a
     * BusinessCard exists and (0, null) when none does, so an empty store never becomes an error.
     */
    private object RealmProfileQuery : Function<Realm, Observable<Pair<Int, BusinessCard?>>> {
        override fun apply(realm: Realm): Observable<Pair<Int, BusinessCard?>> {
            // Only the first stored BusinessCard is used; any further records are ignored.
            val profile = realm.where(BusinessCard::class.java).findFirst()
            // An unmanaged copy is taken because RealmCloser closes the Realm once the stream
            // ends, and a managed object could not be read after that.
            val managed = if (profile != null) realm.copyFromRealm(profile) else null
            return if (managed != null) {
                Observable.just(Pair(1, managed))
            } else {
                Observable.just(Pair(0, null))
            }
        }
    }

    /**
     * Disposer for Observable.using: it closes the Realm opened for that subscription once the
     * stream completes or is disposed.
     */
    private object RealmCloser : Consumer<Realm> {
        override fun accept(realm: Realm) {
            realm.close()
        }
    }

    // Returns whether contacts and storage permissions are granted, otherwise the message for the first missing one
    private fun checkPermissions(): Pair<Boolean, String> {
        // The checks run in the order contacts, storage read, storage write. The when below
        // reports only the first of these that is denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val check1 = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
            val check2 = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            val check3 = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED

            return if (check1 && check2 && check3) {
                Pair(true, "")
            } else {
                Pair(
                    false, when {
                        !check1 ->
                            context.getString(R.string.vcard_generate_error_permission_need_contact)
                        !check2 ->
                            context.getString(R.string.vcard_generate_error_permission_need_storage_read)
                        !check3 ->
                            context.getString(R.string.vcard_generate_error_permission_need_storage_write)
                        else ->
                            context.getString(R.string.vcard_generate_error_permission_need)
                    }
                )
            }
        } else {
            // Before API 23 these permissions are granted at install time, so no runtime check is
            // done and the empty message is never shown.
            return Pair(
                true,
                ""
            )
        }
    }

    /**
     * Writes a vCard 3.0 file into /syvarix_vcf on external storage. Returns (true, path) and
     * stores the path in prefs, or (false, "") when any step throws.
     */
    private fun createVcfFile(params: BusinessCard): Pair<Boolean, String> {

        var result: Boolean
        var strVcfPath = ""

        try {
            var stresultName = ""

            // Falls back to the literal "Company" only when company is null. An empty company
            // string stays empty and so takes the branches below that skip it.
            var strname = params.company
            if (strname == null) strname = "Company"

            //в имени есть текст

            if (!params.name.isNullOrEmpty()) {
                // Example: company "Acme" with name "Ivan" gives "Acme Ivan". A null company with
                // name "Ivan" gives "Company Ivan". Company "" with an empty name leaves the base
                // empty.
                if (strname.isNotEmpty()) {
                    stresultName = strname + " " + params.name
                } else {
                    stresultName = params.name!!
                }
            } else {
                // в главуем имени есть текс

                if (strname.isNotEmpty()) {
                    stresultName = strname
                }
            }

            // The middle-name and family-name resources are appended to every full name.
            // insertContact builds the same suffix, so both paths produce a name of the same
            // shape.
            stresultName += " " + context.getString(R.string.vcard_generate_addinmiddlename) + " " +
                    context.getString(R.string.vcard_generate_addinfamilyname)

            var file: File

            // Relies on the legacy shared external storage root; checkPermissions asks for both
            // storage permissions for this reason.
            val path = Environment.getExternalStorageDirectory().toString() + vcfDirName

            file = File(path)

            // The mkdirs result is not checked. If the folder cannot be created, the FileWriter
            // below throws, and the catch turns that into a (false, "") result.
            if (!file.exists()) {
                file.mkdirs()
            }

            var cal = Calendar.getInstance()
            val millis = cal.timeInMillis
            // Uses a millisecond timestamp, so each call creates a new file instead of
            // overwriting, for example android_1700000000000.vcf. Older files are not removed
            // here.
            val fileName = "android_$millis.vcf"
            file = File(file, fileName)
            vcfFile = file
            val fw = FileWriter(file)
            try {
            // Every property line ends with CRLF, the line ending the vCard format uses. BEGIN and
            // VERSION must come first and END must come last.
            fw.write("BEGIN:VCARD\r\n")
            fw.write("VERSION:3.0\r\n")
            fw.write("FN:$stresultName\r\n")
            fw.write("ORG:" + strname + "\r\n")
            // The phone line is always written, whether or not a phone value is set.
            fw.write("TEL;TYPE=WORK,VOICE:" + params.phone + "\r\n")

            // ADR, EMAIL and both URL lines are added only when their field is non-empty. The site
            // goes in as given, while url is appended to a fixed profile base address, so a card
            // can carry two URL properties.
            if (!params.location.isNullOrEmpty()) {
                fw.write("ADR;TYPE=WORK:;;" + params.location + "\r\n")
            }

            if (!params.email.isNullOrEmpty()) {
                fw.write("EMAIL;TYPE=WORK:" + params.email + "\r\n")
            }

            //SITE

            if (!params.site.isNullOrEmpty()) fw.write("URL:" + params.site + "\r\n")

            //URL
            if (!params.url.isNullOrEmpty()) fw.write("URL:https://card-profile.example/" + params.url + "\r\n")

            fw.write("END:VCARD\r\n")
            } finally {
                // The close sits in finally so the file handle is released even when a write
                // throws. The exception still reaches the outer catch.
                fw.close()
            }

            // Reached only after every write and the close have succeeded, so a non-empty
            // strVcfPath means a complete file exists.
            if (vcfFile != null) strVcfPath = vcfFile!!.path

        } catch (e: Exception) {

            val strmsg = e.message

            System.out.print(strmsg)

            e.printStackTrace()

        }

        // Success is decided by the path alone. Only on success is the path stored in prefs,
        // replacing any path stored earlier by either this method or exportContactVcf.
        if (strVcfPath.isNotEmpty()) {

            result = true

            val prefHelper = PrefHelper.getInstance()
            prefHelper.setStringValue(
                PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED,
                strVcfPath
            )

        } else {
            result = false
        }

        // Returns (true, path) on success or (false, "") on any failure. generateVcf reads only
        // the flag and uses it to decide whether to fall back to insertContact.
        return Pair(result, strVcfPath)

    }

    /**
     * Inserts a local contact (with null account type and name) that holds the profile's name,
     * phone, website, organization and email, all in one applyBatch call. On success it schedules
     * DeleteCreatedContacts to remove the contact after five minutes and returns (display name,
     * raw contact id). On any exception it returns ("", null).
     */
    @SuppressLint("Recycle")
    private fun insertContact(params: BusinessCard): Pair<String, Int?> {
        val ops = ArrayList<ContentProviderOperation>()
        var resultName = ""

        var intGeneratedContactId: Int? = null

        // The given name is the profile name when it is non-empty. Otherwise it is the company, or
        // "Company" when company is null. Unlike createVcfFile, the company is not prefixed to the
        // name.
        var name = params.company
        if (name == null) name = "Company"

        //в имени есть текст

        if (!params.name.isNullOrEmpty()) {
            name = params.name!!
        } else {
            // в главуем имени есть текс

            if (name.isEmpty()) {
                name = ""
            }
        }

        // The same name plus the middle and family resources. It is handed to generateVcf, which
        // passes it to exportContactVcf as the query string, and it is also passed to the delete
        // worker.
        resultName = name + " " + context.getString(R.string.vcard_generate_addinmiddlename) + " " +
                context.getString(R.string.vcard_generate_addinfamilyname)

        // Operation 0 creates the raw contact. Every data row below uses
        // withValueBackReference(..., 0) to take that new raw contact id, so this insert must stay
        // first in ops.
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )

        //name
        var opt = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                0
            )
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            )
            .withValue(
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                name
            )
            .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, context.getString(R.string.vcard_generate_addinmiddlename))
            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, context.getString(R.string.vcard_generate_addinfamilyname))

        opt.build()

        // Adds the name row as operation 1, right after the raw contact it refers back to.
        ops.add(opt.build())

        //telephone
        opt = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                0
            )
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            )
            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, params.phone) // Number of the person

            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) // Type of mobile number

        // The phone row is always added and is typed as mobile, whatever kind of number the
        // profile holds.
        ops.add(opt.build())

        //site

        opt = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                0
            )
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
            )

        // The Website row is added to the batch even when site is empty; in that case it carries
        // only its MIME type.
        if (!params.site.isNullOrEmpty()) {
            opt.withValue(
                ContactsContract.CommonDataKinds.Website.DATA, params.site
            )
        }

        // Added as its own row, so the site appears as a website entry on the contact rather than
        // in the organization fields.
        ops.add(opt.build())

        //company & location

        opt = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                0
            )
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
            )

        // Company, office location and job description share one Organization row. Each value is
        // set only when its field is non-empty, and the row is added even when all three are
        // empty.
        if (!params.company.isNullOrEmpty()) {
            opt.withValue(
                ContactsContract.CommonDataKinds.Organization.COMPANY, params.company
            )
        }
        if(!params.location.isNullOrEmpty()) {
            opt.withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, params.location)
        }
        if(!params.description.isNullOrEmpty()) {
            opt.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, params.description)
        }

        ops.add(opt.build())

        //email
        opt = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                0
            )
            .withValue(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
            )
            .withValue(
                ContactsContract.CommonDataKinds.Email.DATA,
                params.email
            )
            .withValue(
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.TYPE_WORK
            )
        // Marks the last operation as a point where the provider may yield during the batch.
        opt.withYieldAllowed(true)
        ops.add(opt.build())
        // applyBatch runs all operations together. A failure in any of them lands in the catch
        // below and yields ("", null), so no worker is scheduled.
        try {
            //Отправляем на создание контакта
            val contentProviderResults =
                context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)

            // Id of the created raw contact
            val newContactId = contentProviderResults[0].uri.lastPathSegment

            // Results follow the order of ops, so result 0 is the raw contact insert. The last
            // path segment of its URI is the new row id, for example a URI ending in /42 gives 42.
            intGeneratedContactId = newContactId!!.toInt()

            AppLog.logger.info(logTag, " try applyBatch Add number = " + params.phone)


            //Установка задача на удаление контакта из телефона

            AppLog.logger.info("TestNewFuture"," - Запуск на удаление ")

            //Запускаем воркер на удаление данного контакта через 5 минут

            val deleteData = Data.Builder()
                .putString("DATA_PHONE_NUM", params.phone ?: "")
                .putString("DATA_PHONE_NAME", resultName)
                .putInt("DATA_ID_COPA", intGeneratedContactId)
                .build()

            // The five-minute delay is how long the temporary contact stays in the phonebook. In
            // that time exportContactVcf reads it right away and the worker then deletes it using
            // the phone, name and id passed as input data.
            val deleteContact = OneTimeWorkRequest.Builder(DeleteCreatedContacts::class.java)
                .setInitialDelay(5, TimeUnit.MINUTES)
                .setInputData(deleteData)
                .addTag("WorkManager_DelContacts")
                .build()

            // The work is enqueued only after applyBatch has succeeded, so every scheduled delete
            // refers to a contact that was actually inserted.
            WorkManager.getInstance(context).enqueue(deleteContact)

            return Pair(resultName, intGeneratedContactId)

        } catch (e: Exception) {
            AppLog.logger.error(logTag, "Exception encountered while inserting contact: $e")
            // Also returned when the insert worked but a later step, such as parsing the id or
            // enqueuing the worker, threw. generateVcf then treats the whole fallback as failed.
            return Pair("", null)
        }

    }

    /**
     * Emits the first stored profile once. RxJava 2 does not allow map to return null, so when no
     * profile exists the subscriber gets onError instead of an item.
     */
    private fun loadProfile(): Observable<BusinessCard> {
        return Observable.just(1)
            .map(ProfileLoader())
    }

    // Reads the first saved profile as an unmanaged copy, or null if there is none
    private class ProfileLoader : Function<Int, BusinessCard> {
        override fun apply(t: Int): BusinessCard? {
            // use closes the Realm when the block ends, including on the early return.
            // copyFromRealm makes the returned object readable after that.
            Realm.getDefaultInstance().use { realm ->
                val realmQuery = realm.where(BusinessCard::class.java).findAll()
                realmQuery?.let {
                    val profiles = realm.copyFromRealm(it)
                    if (profiles.isNotEmpty()) {
                        return profiles[0]
                    }
                }
            }
            return null
        }
    }

    // Запасной способ получения vCard контакта через openFileDescriptor
    private fun exportVcfFallback(
        cursor: Cursor,
        nme: String
    ): Pair<Boolean, String> {
        // Reads the lookup key from whichever row the cursor currently points to. exportContactVcf
        // calls this while the cursor is still on its first row.
        val lookUpKey = cursor.getString(cursor.getColumnIndex("lookup"))
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookUpKey)


        AppLog.logger.info("TestCreatVcard","- getVcf2 -\n- lookupKey = "+lookUpKey+" - \n - uri = " + uri)
        var outputMyFile=""
        try {
            val fd = context.contentResolver.openFileDescriptor(uri, "r")
            // This path reads through a ParcelFileDescriptor instead of an asset descriptor. The
            // byte buffer is sized from available() at the moment it is opened.
            val buf = fd!!.use { pfd ->
                val input = FileInputStream(pfd.fileDescriptor)
                // available() is only an estimate, and one read call fills at most that many
                // bytes.
                val bytes = ByteArray(input.available())
                input.read(bytes)
                bytes
            }
            val vcardstring = String(buf)
            val storageDir = Environment.getExternalStorageDirectory().toString()
            outputMyFile = storageDir + File.separator +nme
            // Writes to the storage root with append false, so a file left by the main path under
            // the same name is replaced.
            FileOutputStream(outputMyFile, false).use { it.write(vcardstring.toByteArray()) }
        } catch (e1: Exception) {
            e1.printStackTrace()
            /// флажок результата и путь Vcard
            return Pair(false, "")
        }
        // Returns (true, path) after the write succeeds and (false, "") after any exception.
        // exportContactVcf uses both values.
        return Pair(outputMyFile.isNotEmpty(), outputMyFile)
    }

    /**
     * Finds contacts through the phone filter URI using the given string and exports the vCard of
     * the first match only. On success the file path is stored in prefs and true is returned. With
     * no match nothing is written and false is returned.
     */
    private fun exportContactVcf(contactNumber: String?): Boolean {
        var result = false
        var nums = 0
        var userDefinedVcardJustCreated = ""
        val now = DateTime.now()
        val millis = now.millis
        // The pattern puts seconds, hours and minutes before day, month and two-digit year. For
        // example 30 seconds past 14:05 gives 301405 before the date part, so two calls within the
        // same second use the same file name.
        val formatter = DateTimeFormat.forPattern("ssHHmm-ddMMyy")
        val pattern = "VCard_${formatter.print(millis)}.vcf"
        @SuppressLint("Recycle") val cursor: Cursor = context.contentResolver.query(
            Uri.withAppendedPath(
                CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(contactNumber)
            ), null, null, null, null
        )!!
        // The cursor must be on its first row before the loop reads the lookup column. nums is
        // capped at 1, so at most one contact is exported even when several match.
        cursor.moveToFirst()
        nums = cursor.count
        if (nums > 1) {
            nums = 1
        }
        for (num in 0 until nums) {
            val lookUpKey = cursor.getString(cursor.getColumnIndex("lookup"))
            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookUpKey)

            AppLog.logger.info("TestCreatVcard","- getVCFMain -\n- lookupKey = "+lookUpKey+" - \n - uri = " + uri)
            try {
                // Main way to read the vCard: the contacts provider serves it from
                // CONTENT_VCARD_URI for the lookup key. The finally block closes both the stream
                // and the descriptor even when reading fails.
                val fd: AssetFileDescriptor? = context.contentResolver.openAssetFileDescriptor(
                    uri, "r")
                val input: java.io.InputStream = fd!!.createInputStream()
                val buf = try {
                    input.readBytes()
                } finally {
                    input.close()
                    fd.close()
                }
                val vcardString = String(buf)
                val storageDir = Environment.getExternalStorageDirectory().toString()
                userDefinedVcardJustCreated = storageDir + File.separator + pattern
                // Opens the file with append true, so if a file with the same name exists the new
                // vCard is added after its content.
                FileOutputStream(userDefinedVcardJustCreated, true).use { it.write(vcardString.toByteArray()) }
                AppLog.logger.debug("Vcard", vcardString)
            } catch (e1: Exception) {
                e1.printStackTrace()
                // If any step above throws, the fallback retries with the same cursor row and file
                // name. Its flag and path replace the values from this iteration.
                val pairsPair = exportVcfFallback(cursor, pattern)
                userDefinedVcardJustCreated = pairsPair.second
                result = pairsPair.first
            }
        }
        cursor.close()
        // The result is decided by the path. A non-empty path from either route is saved in prefs
        // and makes the method return true.
        if (userDefinedVcardJustCreated.isNotEmpty()) {
            //Сохраняем полученный файл .vcf
            val prefHelper = PrefHelper.getInstance()
            prefHelper.setStringValue(
                PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED,
                userDefinedVcardJustCreated
            )
            result = true
        }
        //Возвращаем флажок на успех или провал
        return result
    }

    /**
     * Looks up a phone entry whose display or phonetic name equals sName. It returns (code,
     * (number, display name)): 1 when exactly one row matches, -1 when none does, -3 when there
     * are several, and -2 when checkPermissions fails. The strings stay empty unless the code is
     * 1.
     */
    fun findContactByName(sName: String): Pair<Int, Pair<String, String>> {
        //codeError - состояние ошибки
        //1 - успех
        //-1 - контакт не найден
        //-2 - нет разрешения
        //-3 - найдено больше одного контакта

        // наименование из телефонной телефона
        var strNameFromContactList = ""
        var contactNumber = ""
        var codeError=-1

        AppLog.logger.info(logTag," - checkNameInContactList 1 - sName = " + sName + " - ")


        if (checkPermissions().first) {

            // The filter URI narrows the search by sName, and the selection then keeps only rows
            // whose name columns equal it exactly. Only the id, number and display name are
            // requested.
            @SuppressLint("Recycle") val cursor: Cursor = this.context.contentResolver.query(
                Uri.withAppendedPath(CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(sName)),
                arrayOf(CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.DISPLAY_NAME),
                "display_name = ? OR phonetic_name = ? OR display_name = ? OR display_name_source = ? OR display_name_alt = ?", arrayOf(sName, sName, sName, sName, sName),
                null
            )!!
            val nameFieldColumnIndex: Int = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)
            val numFielfColumnIndex: Int = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)


            val count = cursor.count
            cursor.moveToFirst()

            // Only zero or one matching row is accepted. Two or more rows, for example one contact
            // with two numbers, give -3 without reading any values.
            if (cursor.count <= 1) {
                // In this branch num equals count, so the loop runs once for a single match and
                // not at all for none, which leaves codeError at -1.
                var num: Int = if (cursor.count > 1) 1 else count
                while (num != 0) {
                    // очень важно! - нельзя дергать cursor до перемещения cursor.moveToFirst

                    strNameFromContactList = cursor.getString(nameFieldColumnIndex)
                    contactNumber = cursor.getString(numFielfColumnIndex)

                    codeError=1

                    num--
                }
                cursor.close()

            }else{
                codeError = -3
                cursor.close()
            }

        }else{
            codeError = -2
        }


        AppLog.logger.info(logTag," - checkNameInContactList 2 - codeError = "+ codeError +" - sNameFromContactList = "+ strNameFromContactList +" - ")

        // Callers get the number first and the name second inside the inner pair.
        return Pair(codeError, Pair(contactNumber,strNameFromContactList))
    }

     /**
      * Reports whether a generated vCard can be sent. It is ready only when both storage
      * permissions are granted and a path is stored in prefs. Otherwise the returned message joins
      * the reasons that apply.
      */
     fun getVcfStatus(): Pair<Boolean, String>{

        //Готовность файла для отправки
        val prefHelper = PrefHelper.getInstance()
        val vcardGeneratedPath =
            prefHelper.getString2(PrefHelper.Key.KEY_PATCH_FILE_VCF_GENERATED)

        //проверка разрешений на чтение разрешение на запись
        val checkReadExternalStorageAccessPermission = PermissionChecker(
            context
        ).canReadExternalStorage()

        val checkWriteExternalStorageAccessPermission = PermissionChecker(
            context
        ).canWriteExternalStorage()

        val checkReadExternalWritePermission =
            checkReadExternalStorageAccessPermission.and(checkWriteExternalStorageAccessPermission)


        // Whether the stored file still exists on disk is not checked, only that a path was saved.
        var bStatusReadyForSendOrSetPattern =
            checkReadExternalWritePermission && !vcardGeneratedPath.isNullOrEmpty()

        var strQuerySaveResult = ""

        //Полик для заполнения профиля пока не выполнен
        if(!prefHelper.isFirstGenPatternsComplete()) {
            // Adds the profile-not-generated reason. This reason is dropped again below when a
            // path and permissions exist, so it never blocks readiness by itself.
            strQuerySaveResult += " " + context.getString(R.string.create_edit_autoreply_action_sendvcard_error_notprofilegen)
        }

        //.vcf file has not been generated yet
            if (vcardGeneratedPath.isNullOrEmpty()) {
                strQuerySaveResult += " " + context.getString(R.string.edit_pattern_needsend_vcard_isnotpossible_no_generate)
            }

        if (!checkReadExternalWritePermission){
            strQuerySaveResult += context.getString(R.string.edit_pattern_needsend_vcard_isnotpossible_no_permission_readextstrg)
        }

        // Clears all collected reasons once ready, so a ready status always comes with an empty
        // message.
        if(checkReadExternalWritePermission && !vcardGeneratedPath.isNullOrEmpty()) strQuerySaveResult = ""

        return Pair(bStatusReadyForSendOrSetPattern,strQuerySaveResult)
    }

    // Generate vcard file
    @SuppressLint("LogNotTimber")
    fun generateVcf(skipProfileCheck: Boolean = false): Observable<Pair<Int, String>>? {
        // Permissions are checked here, but the profile check below takes priority: with an
        // incomplete profile the caller gets that message even when permissions are also missing.
        val permissions = checkPermissions()
        val isDone = permissions.first

        // skipProfileCheck lets a caller generate the file before the profile-generation flag in
        // PrefHelper is set.
        if (!skipProfileCheck && !PrefHelper.getInstance().isFirstGenPatternsComplete()) {
            return Observable.just(
                Pair(
                    0,
                    context.getString(R.string.create_edit_autoreply_action_sendvcard_error_notprofilegen)
                )
            )
        }
        // Every branch returns a non-null observable, and each one emits a single (code, message)
        // pair with 1 for success and 0 for failure.
        return if (isDone){

            // This chain sets no scheduler, so the Realm read, file writes and contact insert all
            // run on the thread that subscribes.
            Observable.just("Go")
                .flatMap(Function<String, Observable<BusinessCard>> {

                    loadProfile()

                }
                )
                .map(
                    Function<BusinessCard, Boolean> {

                            // пробуем создать vcf файл по данным из контакта
                            val param = createVcfFile(it)
                            val result1 = param.first
                            // The contact-based route is tried only when writing the file directly
                            // has failed. A contact inserted here stays in the phonebook for five
                            // minutes until DeleteCreatedContacts removes it.
                            if(!result1) {
                                val param = insertContact(it)
                                val contactName = param.first
                                val contactId = param.second

                                //Если был создан контакт (не сбросилась переменная)
                                if (contactId!=null) {
                                    // Passes the generated display name, not a phone number, as
                                    // the filter string. The result of this export becomes the
                                    // result of the whole generation.
                                    exportContactVcf(contactName)
                                }else{
                                    false
                                }
                            }else{
                                result1
                            }
                        }

                    )
                .map { ok  ->
                    if(ok){
                        // Maps the boolean to code 1 with the success text, or code 0 with the
                        // generic error text. A failed permission check instead returns its
                        // specific message through the else branch.
                        Pair(1,context.getString(R.string.vcard_generate_succesfull))
                    }else{
                        Pair(0,context.getString(R.string.vcard_generate_error))
                    }
                }
        }else{
            return Observable.just(
                Pair(
                    0,
                    permissions.second
                )
            )
        }
    }

    /**
     * Wraps a loaded profile as (1, profile) to match the pair shape that
     * getRealmProfileObservable also emits.
     */
    private class SuccessPairMapper : Function<BusinessCard, Pair<Int, BusinessCard?>> {
        override fun apply(profile: BusinessCard): Pair<Int, BusinessCard> {
            return Pair(1, profile)
        }
    }

    /**
     * Same stream as loadProfile: it fails with an error instead of emitting when no profile is
     * stored.
     */
    fun getProfileObservable(): Observable<BusinessCard> {
        return loadProfile()
    }

    /**
     * Emits (0, null) without touching Realm until PrefHelper reports the profile as generated.
     * After that it behaves like getProfileObservable, wrapped in a pair.
     */
    fun getContactObservable(): Observable<Pair<Int, BusinessCard?>> {
        return if (!PrefHelper.getInstance().isFirstGenPatternsComplete()) {
            Observable.just(Pair(0, null))
        } else {
            Observable.just("Go")
                .flatMap(
                    Function<String, Observable<BusinessCard>> {
                        loadProfile()
                    }
                )
                .map(SuccessPairMapper())
        }
    }
    /**
     * Opens a Realm per subscription and closes it when the stream ends. Unlike
     * getContactObservable, it ignores the profile-generation flag and reports an empty store as
     * (0, null) rather than as an error.
     */
    fun getRealmProfileObservable(): Observable<Pair<Int, BusinessCard?>> {
        return Observable.using(
            RealmOpener,
            RealmProfileQuery,
            RealmCloser
        )
    }

}
