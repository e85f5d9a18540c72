/*
 * Builds QR code PNG images under the external storage folder syvarix_vcf, either for the stored
 * profile's URL or for a WhatsApp or review link held in an AutoReplyTemplate. Public entry points
 * check storage permission and, for profile and WhatsApp codes, the PrefHelper first-generation
 * flag when called; they then return an Observable whose map stages load the first BusinessCard
 * from Realm, choose a status, and render the file on subscription. Profile codes record their
 * path and raw URL in PrefHelper, and prepareQrCode later compares these to decide whether a new
 * image is needed. Template codes instead report results by mutating the template's mode, text,
 * recipient and sender fields.
 */
package com.syvarix.syvarix.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.local.PrefHelper
import io.reactivex.Observable
import io.realm.Realm
import io.realm.RealmResults
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
 * Holds only the Context, used for string resources and permission checks; all persistent state
 * lives in PrefHelper and Realm.
 */
class QrCodeRepository(val context: Context) {
    private val logTag = "QRCodeUtils"
    private val vcfFolder = "syvarix_vcf"
    private val qrFileName = "OnlineVizitkaQRCode"

    // Loads the first saved card: (1, card) if found, otherwise (0, null)
    object ProfileLoader : io.reactivex.functions.Function<Int, Pair<Int, BusinessCard?>> {
        /**
         * Opens the default Realm, reads every BusinessCard and copies them out with copyFromRealm
         * so the returned card stays usable after `use` closes the instance; the Int argument is
         * ignored.
         */
        override fun apply(it: Int): Pair<Int, BusinessCard?> {

            val cards: RealmResults<BusinessCard>?
            Realm.getDefaultInstance().use { realm ->
                cards =
                    realm.where(BusinessCard::class.java).findAll()
                cards?.let {
                    val vcardsRealm = realm.copyFromRealm(it)

                    // An empty result set falls through to (0, null), which callers treat as "no
                    // profile".
                    if (vcardsRealm.isNotEmpty()) {
                        return Pair(1, vcardsRealm.first())
                    }
                }
            }

            return Pair(0, null)
        }
    }

    /**
     * Status codes shared by prepareQrCode's Pair results and by AutoReplyTemplate.mode; 1 doubles
     * as the "ready to render" sentinel inside the pipelines, so no other status may take that
     * value.
     */
    companion object {

        private const val STATUS_CREATED = 1
        private const val STATUS_ERROR_1 = 11
        private const val STATUS_ERROR_2 = 111
        private const val STATUS_ERROR_3 = 1111
        private const val STATUS_ERROR_4 = 11111
        private const val STATUS_ACTUAL = 2
        private const val STATUS_NO_PERMISSION = 3
        private const val STATUS_NO_PROFILE = 4
        private const val STATUS_NO_URL = 5
        private const val STATUS_NO_NUMBER = 6
        private const val STATUS_EMPTY_URL = 7

        val statusActual: Int
            get() = STATUS_ACTUAL

        val statusCreated: Int
            get() = STATUS_CREATED

        val statusError1: Int
            get() = STATUS_ERROR_1

        val statusError2: Int
            get() = STATUS_ERROR_2

        val statusError3: Int
            get() = STATUS_ERROR_3

        val statusError4: Int
            get() = STATUS_ERROR_4

        val statusNoProfile: Int
            get() = STATUS_NO_PROFILE

        val statusNoUrl: Int
            get() = STATUS_NO_URL

        val statusNoNumber: Int
            get() = STATUS_NO_NUMBER

        val statusNoPermission: Int
            get() = STATUS_NO_PERMISSION

        val statusEmptyUrl: Int
            get() = STATUS_EMPTY_URL

        /**
         * Success is the same value as STATUS_CREATED, that is 1.
         */
        fun getStatusSuccess() = statusCreated
    }

    /**
     * Exposes the non-error statuses only; the four error codes are reachable solely through the
     * companion.
     */
    object STATUS {
        val statusActual get() = QrCodeRepository.statusActual
        val statusCreated get() = QrCodeRepository.statusCreated
        val statusNoProfile get() = QrCodeRepository.statusNoProfile
        val statusNoUrl get() = QrCodeRepository.statusNoUrl
        val statusNoNumber get() = QrCodeRepository.statusNoNumber
        val statusNoPermission get() = QrCodeRepository.statusNoPermission
        val statusEmptyUrl get() = QrCodeRepository.statusEmptyUrl
    }

    /**
     * Returns (granted, message); the message is empty when granted and is the read/write storage
     * error string otherwise.
     */
    private fun checkStoragePermissions(): Pair<Boolean, String> {
        if (Build.VERSION.SDK_INT >= 23) {
            // A result of 0 is PackageManager.PERMISSION_GRANTED; both read and write must be
            // granted.
            val canRead = ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0
            val canWrite = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0
            return if (canRead && canWrite) {
                Pair(true, "")
            } else {
                Pair(false, context.getString(R.string.create_qrcode_error_whith_rwstore))
            }
        }
        // Below API 23 storage permissions are granted at install time, so no runtime check is
        // made.
        return Pair(true, "")
    }

    /**
     * Encodes promotion_url_base plus url, writes a w×h PNG into syvarix_vcf and, on success,
     * stores path and raw url in PrefHelper; returns STATUS_CREATED, STATUS_ERROR_1 on a write
     * failure or STATUS_ERROR_2 on an encoding failure, while an IOException from createNewFile
     * escapes to generateQrCode.
     */
    @Throws(IOException::class)
    private fun saveQrCodeImage(url: String, w: Int, h: Int, prefixImageFile: String): Int {
        // Only the QR content carries the base string; the url saved in preferences below stays
        // raw, which is what prepareQrCode compares against the profile URL.
        val qrContent = context.getString(R.string.promotion_url_base) + url

        val qrCodeWriter = com.google.zxing.qrcode.QRCodeWriter()
        try {
            // Each set bit in the matrix is painted black and every other pixel white, one
            // setPixel per pixel (250,000 calls at 500×500).
            val bitMatrix = qrCodeWriter.encode(qrContent, BarcodeFormat.QR_CODE, w, h)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            for (x in 0 until w) {
                for (y in 0 until h) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            val baos = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val b = baos.toByteArray()

            // Save as file

            val dirPath =
                Environment.getExternalStorageDirectory().toString() + File.separator + vcfFolder
            val directory = File(dirPath)

            // Creates syvarix_vcf together with any missing parent directories on first use.
            if (!directory.exists()) {
                directory.mkdirs()

            }

            val dtQRCode = DateTime.now().millis

            // Name is prefix, underscore, then HHmmss-ddMMyy; a code made at 14:05:09 gets
            // OnlineVizitkaQRCode_140509- followed by two-digit day, month and year, then .png, so
            // two codes made in the same second share one name.
            val path = "$dirPath${File.separator}" +
                    prefixImageFile + "_" + DateTimeFormat.forPattern("HHmmss-ddMMyy")
                .print(dtQRCode) + ".png"

            val mfile = File(path)

            // Sits outside the inner try, so an IOException here propagates out of this method
            // instead of becoming STATUS_ERROR_1.
            mfile.createNewFile()

            try {

                // Append is false, so an existing file with the same name is overwritten rather
                // than extended.
                FileOutputStream(path, false).use { out ->
                    out.write(b)
                }

                println("Done")

                AppLog.logger.info(logTag, " - qrcode создан - url = $url - path = $path - ")

                // These two keys are what checkQrCodeState and prepareQrCode read to judge whether
                // a saved code exists and is current.
                PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_QR_CODE_PATCH, path)
                PrefHelper.instance.setStringValue(PrefHelper.Key.KEY_QR_CODE_URL, url)

                return STATUS_CREATED

            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.logger.error(logTag, " - error1 e.msg = ${e.message}- ")
                return STATUS_ERROR_1
            }

        } catch (e: WriterException) {
            AppLog.logger.error(logTag, " - error2 e.msg = ${e.message}- ")
            e.printStackTrace()

            return STATUS_ERROR_2

        }

    }

    /**
     * Same rendering as saveQrCodeImage, but returns the mutated template: mode 1 with file name
     * in recipient and full path in sender on success, STATUS_ERROR_1 or STATUS_ERROR_2 with a
     * message on failure.
     */
    @Throws(IOException::class)
    private fun saveReviewQrCodeImage(
        qrCodeCreateData: AutoReplyTemplate,
        w: Int,
        h: Int
    ): AutoReplyTemplate {
        // prefix is encoded exactly as given, with no base string. header, its slashes made "_" and
        // cut to 100 characters, becomes the start of the file name.
        val url = qrCodeCreateData.prefix

        val qrCodeWriter = com.google.zxing.qrcode.QRCodeWriter()
        try {
            val bitMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE, w, h)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            for (x in 0 until w) {
                for (y in 0 until h) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val b = baos.toByteArray()

            // Save as file

            val dirPath =
                Environment.getExternalStorageDirectory().toString() + File.separator + vcfFolder
            val directory = File(dirPath)

            if (!directory.exists()) {
                directory.mkdirs()

            }

            val dtQRCode = DateTime.now().millis
            // Kotlin's String?.plus turns a null header into the text "null", so such a template
            // yields a name starting null_; a 150-character header keeps only its first 100
            // characters.
            val fileName = qrCodeCreateData.header?.replace(File.separatorChar, '_')?.take(100) + "_" + DateTimeFormat.forPattern("HHmmss-ddMMyy")
                .print(dtQRCode) + ".png"
            val path = "$dirPath${File.separator}" + fileName

            val mfile = File(path)

            // As in saveQrCodeImage, an IOException here escapes to fillQrCode, which maps it to
            // STATUS_ERROR_4.
            mfile.createNewFile()

            try {

                FileOutputStream(path, false).use { out ->
                    out.write(b)
                }

                println("Done")

                AppLog.logger.info(logTag, " - qrcode для отзыва создан - sUrlForQRCode = ${qrCodeCreateData.prefix} - path = $path - ")

                // recipient and sender carry the file name and path back to the caller; nothing is
                // written to PrefHelper for template codes.
                qrCodeCreateData.recipient = fileName
                qrCodeCreateData.sender = path
                qrCodeCreateData.mode = 1
                qrCodeCreateData.text = context.getString(R.string.qrcode_iscreated)

                return qrCodeCreateData
            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.logger.error(logTag, " - error1 e.msg = ${e.message}- ")
                qrCodeCreateData.mode = STATUS_ERROR_1
                qrCodeCreateData.text = "Ошибка созданий 1"
                return qrCodeCreateData
            }

        } catch (e: WriterException) {
            AppLog.logger.error(logTag, " - error2 e.msg = ${e.message}- ")
            e.printStackTrace()

            qrCodeCreateData.mode = STATUS_ERROR_2
            qrCodeCreateData.text = "Ошибка созданий 2"
            return qrCodeCreateData

        }

    }

    /**
     * Wraps ProfileLoader so the Realm read happens inside the Rx chain, on whatever scheduler the
     * subscriber uses.
     */
    private fun loadProfile(): Observable<Pair<Int, BusinessCard?>> {

        return Observable.just(1).map(ProfileLoader)
    }

    /**
     * Synchronous check: state is true only when both saved preferences are non-empty and both
     * storage permissions are granted.
     */
    fun checkQrCodeState(): Pair<Boolean, String> {

        val sCodePtr  = PrefHelper.instance.getString2(PrefHelper.Key.KEY_QR_CODE_PATCH)
        val sUrlCode  = PrefHelper.instance.getString2(PrefHelper.Key.KEY_QR_CODE_URL)
        val canRS: Boolean = PermissionChecker(context).canReadExternalStorage()
        val canWS: Boolean = PermissionChecker(context).canWriteExternalStorage()



        val allHasBeenDown: Boolean = canRS && canWS

        val qrCodeIsNull: Boolean = sCodePtr.isNullOrEmpty() || sUrlCode.isNullOrEmpty()

        val errorNoGenData = qrCodeIsNull || (!allHasBeenDown)

        val stateOk = !errorNoGenData

        // Starts with the no-profile message when first generation is incomplete, then appends the
        // storage message if access is missing.
        var errorText = if (!PrefHelper.instance.isFirstGenPatternsComplete()) {
            "" + " " + context.getString(R.string.create_qrcode_error_whith_notprofile)
        } else ""

        if (!allHasBeenDown) {
            errorText = errorText + " " + context.getString(R.string.create_qrcode_error_whith_rwstore)
        }

        // When saved data is missing but generation is complete and permissions are granted, state
        // is false while the text stays empty.
        errorText = if (qrCodeIsNull || (!allHasBeenDown) ) errorText else ""


        return Pair(stateOk,errorText)
    }

    /**
     * Permission and profile-flag checks run immediately at call time; only the Realm load, URL
     * building and file write wait for subscription.
     */
    fun createWhatsAppQrCode(qrCodeCreateData: AutoReplyTemplate, skipProfileCheck: Boolean = false): Observable<AutoReplyTemplate> {
        val resultPermissionPair = checkStoragePermissions()
        val isAllPermissionsGranted = resultPermissionPair.first


        // skipProfileCheck lets callers bypass the first-generation flag; permission is still
        // required.
        if (skipProfileCheck.or(PrefHelper.instance.isFirstGenPatternsComplete())) {
            if (isAllPermissionsGranted) {
                val observable = Observable.just(
                    "Go"
                ).flatMap {
                    loadProfile()
                }.map { prProfile: Pair<Int, BusinessCard?> ->

                    if (prProfile.first == 1) {

                        val profile = prProfile.second

                        // The WhatsApp number comes from the first saved card; a null or empty
                        // number ends with statusNoNumber and no file.
                        var number: String? = profile?.whatsapp

                        if (number.isNullOrEmpty()){
                            qrCodeCreateData.text = context.getString(R.string.create_qrcode_error_whith_notnumberwhatsapp)

                            qrCodeCreateData.mode = statusNoNumber
                        } else {
                            AppLog.logger.info(
                                TestTags.qrCodeGenerationTag,
                                " - в настройках сохранен номер = true - sNumberOrUrl = $number"
                            )

                            if (number != null) {
                                // Normalisation via PrefixUtil is applied before the plus sign is
                                // stripped for the link.
                                number = PrefixUtil.instanceLazy.normalizeNumber(number)
                            }

                            AppLog.logger.info(TestTags.qrCodeGenerationTag, " - sNewNumber  = $number  - ")
                            val sUrlForQRCode = "https://api.whatsapp.com/send?phone=${number?.replace("+", "")}" +
                                    "&text=${URLEncoder.encode(qrCodeCreateData.header, "UTF-8")}"

                            AppLog.logger.info(
                                logTag, " - qr код будет сгенерирован sUrlForQRCode = $sUrlForQRCode - ")

                            // prefix is what saveReviewQrCodeImage encodes; footer keeps the
                            // normalised number for the caller.
                            qrCodeCreateData.prefix = sUrlForQRCode
                            qrCodeCreateData.footer = number

                            qrCodeCreateData.mode = 1
                        }


                    } else {
                        AppLog.logger.info(logTag, " - Чего то не хватает, профиль пустой - ")
                        // Unlike the other failure paths, the no-profile case inside the pipeline
                        // leaves text null.
                        qrCodeCreateData.text = null

                        qrCodeCreateData.mode = statusNoProfile
                    }
                    qrCodeCreateData
                }.map { qrCodeCreateDataIT ->

                    val modeIsReady = qrCodeCreateDataIT.mode == 1
                    val isEnabled = qrCodeCreateDataIT.isEnabled

                    // A disabled template still comes back with mode 1 and a built prefix, but no
                    // image file is written.
                    if (isEnabled.and(modeIsReady)) {
                        fillQrCode(qrCodeCreateDataIT)
                    }

                    qrCodeCreateDataIT
                }

                return observable
            } else {
                // Нет доступа к хранилищу
                qrCodeCreateData.mode = statusNoPermission
                // Carries the storage error string from checkStoragePermissions so the caller can
                // show it.
                qrCodeCreateData.text = resultPermissionPair.second
                val observable = Observable.just(qrCodeCreateData)

                return observable
            }
        } else {
            qrCodeCreateData.mode = statusNoProfile
            qrCodeCreateData.text = context.getString(R.string.create_qrcode_error_whith_notprofile)
            val observable = Observable.just(qrCodeCreateData)

            return observable
        }
    }

    /**
     * Encodes the template's prefix as given; only storage permission is checked, with no profile
     * or isEnabled condition.
     */
    fun createReviewQrCode(qrCodeCreateData: AutoReplyTemplate): Observable<AutoReplyTemplate> {
        val resultPermissionPair = checkStoragePermissions()
        val isAllPermissionsGranted = resultPermissionPair.first


        if (isAllPermissionsGranted) {
            val observable = Observable.just(
                qrCodeCreateData
            ).map { qrCodeData ->

                AppLog.logger.info(TestTags.qrCodeGenerationTag, " - создание QR для отзывной компании - ")

                // A null or empty prefix yields statusEmptyUrl and skips rendering.
                if ( !qrCodeData.prefix.isNullOrEmpty() ) {
                    AppLog.logger.info(
                        logTag, " - qr код будет сгенерирован sUrlForQRCode = ${qrCodeCreateData.prefix} - ")

                    qrCodeCreateData.mode = 1
                } else{
                    qrCodeCreateData.text = context.getString(R.string.create_qrcode_error_whith_url_null)

                    qrCodeCreateData.mode = statusEmptyUrl

                }


                qrCodeCreateData
            }.map { qrCodeCreateDataIT ->
                val modeIsReady = qrCodeCreateDataIT.mode == 1

                // mode 1 is the only value that triggers fillQrCode, which then overwrites mode
                // with the final result.
                if (modeIsReady) {
                    fillQrCode(qrCodeCreateDataIT)
                }

                qrCodeCreateDataIT
            }

            return observable
        } else {
            // Нет доступа к хранилищу
            qrCodeCreateData.mode = statusNoPermission
            qrCodeCreateData.text = resultPermissionPair.second

            val observable = Observable.just(qrCodeCreateData)

            return observable
        }

    }


    /**
     * Emits (status, message): statusActual when the saved code is current, a created or error
     * status after generating, or statusNoUrl, statusNoProfile or statusNoPermission otherwise.
     */
    fun prepareQrCode(skipProfileCheck: Boolean = false): Observable<Pair<Int, String>> {

        val resultPermissionPair = checkStoragePermissions()
        val isAllPermissionsGranted = resultPermissionPair.first


        if (skipProfileCheck.or(PrefHelper.instance.isFirstGenPatternsComplete())) {
            if (isAllPermissionsGranted) {
                val observable = Observable.just(
                    "Go"
                ).flatMap {
                    loadProfile()
                }.map { prProfile: Pair<Int, BusinessCard?> ->

                    if (prProfile.first == 1) {

                        val profile = prProfile.second
                        // These were written by saveQrCodeImage; either one missing forces
                        // regeneration.
                        val sUrlCode = PrefHelper.instance.getString2(PrefHelper.Key.KEY_QR_CODE_URL)
                        val sCodePtr = PrefHelper.instance.getString2(PrefHelper.Key.KEY_QR_CODE_PATCH)

                        var isUrlNormalized = false

                        var errorFileNotExist = if (!sUrlCode.isNullOrEmpty() && !sCodePtr.isNullOrEmpty()) {
                            // The saved URL is compared case-insensitively with the profile URL,
                            // so "Abc" and "abc" count as the same and no new image is made.
                            isUrlNormalized = !sUrlCode.equals(profile?.url ?: "", true)

                            if (isUrlNormalized == true) {
                                AppLog.logger.info(logTag, " - QRCode НЕ актуальный - ")
                                true
                            } else {
                                AppLog.logger.info(logTag, " - QRCode актуальный - ")

                                // Even with matching URLs, a deleted image file forces
                                // regeneration.
                                val fileQR = File(sCodePtr)

                                val isExsits = fileQR.exists()

                                if (!isExsits) {
                                    AppLog.logger.info(logTag, " - QRCode файл не валидный - ")

                                    true
                                } else
                                    false


                            }

                        } else true

                        // true means the saved code cannot be reused, because data is missing, the
                        // URL changed or the file is gone.
                        if (errorFileNotExist == true) {
                            // Проверить наличие URL
                            if (profile?.url.isNullOrEmpty()) {
                                AppLog.logger.info(logTag, " - profile.url.isNullOrEmpty - ")
                                Pair(statusNoUrl, null)
                            } else {
                                // Запросить на формирование кода
                                AppLog.logger.info(logTag, " - Будет сгенерирован QR - ")
                                // 1 here is the internal "generate" marker for the next stage, not
                                // a final status.
                                Pair(1, profile)
                            }

                        } else {
                            AppLog.logger.info(logTag, " - qr актульный - ")
                            // Passes through the last stage unchanged, with an empty message.
                            Pair(statusActual, null)
                        }


                    } else {
                        AppLog.logger.info(logTag, " - Чего то не хватает, профиль пустой - ")


                        Pair(statusNoProfile, null)
                    }
                }.map { prepared ->
                    if (prepared.first == 1) {

                        // The first stage guarantees a non-empty profile URL on this path, so the
                        // string template does not produce "null".
                        val profile = prepared.second
                        val code = "${profile?.url}"
                        val qrCodeGenerationResult: Int = generateQrCode(code)

                        // Any code outside the five known ones maps to the text "Error 404".
                        val statusTitle = if (qrCodeGenerationResult == statusCreated) {
                            context.getString(R.string.qrcode_iscreated)
                        } else if (qrCodeGenerationResult == statusError1) {
                            "Ошибка создания QR 1"
                        } else if (qrCodeGenerationResult == statusError2) {
                            "Ошибка создания QR 2"
                        } else if (qrCodeGenerationResult == statusError3) {
                            "Ошибка создания QR 3"
                        } else if (qrCodeGenerationResult == statusError4) {
                            "Ошибка создания QR 4"
                        } else {
                            "Error 404"
                        }
                        Pair(qrCodeGenerationResult, statusTitle)
                    } else Pair(prepared.first, "")
                }

                return observable

            } else {
                // Нет доступа к хранилищу

                val observable = Observable.just(Pair(statusNoPermission, resultPermissionPair.second))

                return observable

            }
        } else {
            val observable =
                Observable.just(Pair(statusNoProfile, context.getString(R.string.create_qrcode_error_whith_notprofile)))

            return observable
        }

    }

    /**
     * Renders a 500×500 image named with qrFileName; STATUS_ERROR_4 comes from an IOException, and
     * STATUS_ERROR_3 is returned only when a WriterException reaches this level.
     */
    fun generateQrCode(args: String): Int {
        try {
            return saveQrCodeImage(args, 500, 500, qrFileName)
        } catch (e: WriterException) {
            println("Could not generate QR Code, WriterException :: " + e.message)
            AppLogger.CrashReporter.report("${logTag}Could not generate QR Code, WriterException", e)
            AppLog.logger.error(logTag, "${e.message}")
        } catch (e: IOException) {
            println("Could not generate QR Code, IOException :: " + e.message)
            AppLog.logger.error(logTag, "${e.message}")
            AppLogger.CrashReporter.report("${logTag}Could not generate QR Code, IOException", e)
            return STATUS_ERROR_4
        }

        return STATUS_ERROR_3
    }

    /**
     * Renders a 500×500 template code; the template is mutated in place by saveReviewQrCodeImage,
     * so the same instance is returned whether or not it succeeded.
     */
    fun fillQrCode(qrCodeCreateData: AutoReplyTemplate): AutoReplyTemplate {
        try {
            saveReviewQrCodeImage(qrCodeCreateData, 500, 500)
            return qrCodeCreateData
        } catch (e: WriterException) {
            println("Could not generate QR Code, WriterException :: " + e.message)
            AppLogger.CrashReporter.report("${logTag}Could not generate QR Code, WriterException", e)
            AppLog.logger.error(logTag, "${e.message}")
            qrCodeCreateData.mode = STATUS_ERROR_3
            qrCodeCreateData.text = "Ошибка создания QR-Кода 3"
            return qrCodeCreateData
        } catch (e: IOException) {
            println("Could not generate QR Code, IOException :: " + e.message)
            AppLog.logger.error(logTag, "${e.message}")
            AppLogger.CrashReporter.report("${logTag}Could not generate QR Code, IOException", e)
            // Reached when createNewFile or another unguarded I/O call throws inside
            // saveReviewQrCodeImage.
            qrCodeCreateData.mode = STATUS_ERROR_4
            qrCodeCreateData.text = "Ошибка создания QR-Кода 4"
            return qrCodeCreateData
        }


    }
}
