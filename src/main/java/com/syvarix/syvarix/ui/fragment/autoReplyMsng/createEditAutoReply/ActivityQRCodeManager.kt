/*
 * Shows and manages the QR code of the current auto-reply rule. On creation it reads the rule from
 * AutoReplyMsgUtils, fills the file-name and URL labels, and marks a missing image file in red.
 * Buttons show or hide the image, copy the URL, regenerate the code through QrCodeRepository (work
 * on an IO thread, results on the main thread), share the file through a FileProvider, or close
 * the screen. Every handler reads and writes the same autoReplyItem fields, so a successful
 * generation changes what later toggle, copy and share clicks see. If the rule has incoming text,
 * onCreate also starts a generation that updates only the URL.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.createEditAutoReply

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.FileProvider

import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AutoReplyTemplate
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.QrCodeRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

import java.io.File

class ActivityQRCodeManager : AppCompatActivity() {

    /**
     * Prefix for the error tags reported when generating fails and when sharing fails.
     */
    private val logTag = "ActivityQRCodeManager"

    /**
     * Fetched once in onCreate. A null rule leaves the labels unchanged, and toggle, copy and
     * share then show the not-generated toast.
     */
    private var autoReplyItem: AutoReplyRule2? = null
    /**
     * Becomes true only when the toggle finds the file and shows the image, so a missing file
     * leaves it false and the next click tries again.
     */
    var qrVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_manager)

        autoReplyItem = AutoReplyMsgUtils.instance.getCurrentReply()

        // Starts hidden to match qrVisible being false; the toggle button is the only way to show
        // it.
        findViewById<AppCompatImageView>(R.id.qrImage)?.visibility = View.GONE

        // The safe call plus isNullOrEmpty covers both a null rule and an empty name, keeping
        // whatever text the layout gives the label.
        if (!autoReplyItem?.qrFileName.isNullOrEmpty()) {
            val fileView: TextView? = findViewById(R.id.fileNameText)
            fileView?.text = autoReplyItem?.qrFileName ?: ""
        }
        if (!autoReplyItem?.qrUrl.isNullOrEmpty()) {
            val urlView: TextView? = findViewById(R.id.urlText)
            urlView?.text = autoReplyItem?.qrUrl ?: ""
        }
        val qrPath = autoReplyItem?.qrFilePath
        // A stored path whose file no longer exists replaces the label text set above with the
        // name followed by the file_exist_problem string, in red.
        if (!qrPath.isNullOrEmpty()) {
            if (!File(qrPath).exists()) {
                val errFileProblem = "${autoReplyItem?.qrFileName} ${applicationContext.getString(R.string.file_exist_problem)}"

                val fileView: TextView = findViewById(R.id.fileNameText)
                fileView.text = errFileProblem
                fileView.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.redSwitch)))
            }
        }
        // Three cases: no stored path shows a toast, a hidden image is shown if its file exists,
        // and a shown image is hidden with the button label restored.
        findViewById<Button>(R.id.toggleButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val qrPath: String? = autoReplyItem?.qrFilePath
                if (qrPath.isNullOrEmpty()) {
                    toast(R.string.qr_code_not_gen)
                } else if (!qrVisible) {
                    val qrFile = File(qrPath)
                    // Existence is checked again at each click rather than relying on the onCreate
                    // check. Showing the image resets the name colour to black, undoing an earlier
                    // red mark.
                    if (qrFile.exists()) {
                        findViewById<AppCompatImageView>(R.id.qrImage)?.visibility = View.VISIBLE
                        val uri = Uri.fromFile(qrFile)
                        findViewById<AppCompatImageView>(R.id.qrImage).setImageURI(uri)

                        findViewById<TextView>(R.id.fileNameText).setTextColor(ColorStateList.valueOf(resources.getColor(R.color.colorBlack)))
                        qrVisible = true
                        findViewById<Button>(R.id.toggleButton).text = applicationContext.getString(R.string.push_state_histor_hide)
                    } else {
                        val errFileProblem = "${autoReplyItem?.qrFileName} ${applicationContext.getString(R.string.file_exist_problem)}"
                        val fileView: TextView = findViewById(R.id.fileNameText)
                        fileView.text = errFileProblem
                        findViewById<TextView>(R.id.fileNameText).setTextColor(ColorStateList.valueOf(resources.getColor(R.color.redSwitch)))
                    }
                } else {
                    qrVisible = false
                    findViewById<AppCompatImageView>(R.id.qrImage)?.visibility = View.GONE
                    findViewById<Button>(R.id.toggleButton).text = applicationContext.getString(R.string.push_state_histor_see)
                }
            }
        })
        findViewById<Button>(R.id.closeButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
        findViewById<Button>(R.id.copyButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Copies the stored URL as plain text labelled "text". A null or empty URL gives
                // the not-generated toast instead.
                val qrUrl = autoReplyItem?.qrUrl
                if (qrUrl.isNullOrEmpty()) {
                    toast(R.string.qr_code_not_gen)
                } else {
                    val clipboard = applicationContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("text", autoReplyItem?.qrUrl)
                    clipboard.setPrimaryClip(clip)
                    toast(R.string.copy_toast_msg)
                }
            }
        })
        findViewById<Button>(R.id.generateButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Generation needs the rule's incoming text, which becomes the header of the
                // template passed to createWhatsAppQrCode.
                val incText = autoReplyItem?.incomingText
                if (incText.isNullOrEmpty()) {
                    toast(getString(R.string.stoast_need_inctext_save))
                } else {
                    // The button is disabled and relabelled before subscribing, so it cannot start
                    // another request while this one runs. Both the success and the error
                    // callbacks turn it back on.
                    findViewById<Button>(R.id.generateButton)?.isActivated = false
                    findViewById<Button>(R.id.generateButton)?.isClickable = false
                    findViewById<Button>(R.id.generateButton)?.isEnabled = false
                    findViewById<Button>(R.id.generateButton)?.setText(R.string.qrcode_generate_start)

                    val qrParams = AutoReplyTemplate()
                    qrParams.header = incText

                    val repository: QrCodeRepository = QrCodeRepository(applicationContext)
                    val qrCode = repository.createWhatsAppQrCode(qrParams)
                    // subscribeOn runs the repository work on an IO thread. observeOn delivers
                    // both callbacks on the main thread, where views may be touched.
                    qrCode.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<AutoReplyTemplate> {
                        override fun accept(response: AutoReplyTemplate) {
                            // Only a response whose mode equals statusCreated updates the rule:
                            // recipient becomes qrFileName, sender becomes qrFilePath and prefix
                            // becomes qrUrl. The response text is shown as a toast for every
                            // outcome, or an empty toast when it is null.
                            if (response.mode == QrCodeRepository.statusCreated) {
                                autoReplyItem?.qrFileName = response.recipient
                                autoReplyItem?.qrFilePath = response.sender
                                autoReplyItem?.qrUrl = response.prefix
                            }
                            longToast(response.text ?: "")

                            // If the activity is closing when the result arrives, the view updates
                            // are skipped. The rule fields above are still written.
                            if (!isFinishing) {
                                if (response.mode == QrCodeRepository.statusCreated) {
                                    findViewById<TextView>(R.id.urlText)?.text = response.prefix
                                    findViewById<TextView>(R.id.fileNameText)?.text = response.recipient
                                    findViewById<TextView>(R.id.fileNameText)?.setTextColor(ColorStateList.valueOf(resources.getColor(R.color.colorBlack)))
                                }
                                findViewById<Button>(R.id.generateButton)?.setText(R.string.qrcode_generate)
                                findViewById<Button>(R.id.generateButton)?.isEnabled = true
                                findViewById<Button>(R.id.generateButton)?.isActivated = true
                                findViewById<Button>(R.id.generateButton)?.isClickable = true
                            }
                        }
                    }, object : Consumer<Throwable> {
                        // On failure the error is printed and reported with a "_GenQRCode" tag,
                        // and the button is restored. No toast is shown.
                        override fun accept(throwable: Throwable) {
                            val curTag = logTag + "_GenQRCode"
                            throwable.printStackTrace()
                            ErrorReporter.logError(curTag, throwable)
                            if (!isFinishing) {
                                findViewById<Button>(R.id.generateButton)?.setText(R.string.qrcode_generate)
                                findViewById<Button>(R.id.generateButton)?.isEnabled = true
                                findViewById<Button>(R.id.generateButton)?.isActivated = true
                                findViewById<Button>(R.id.generateButton)?.isClickable = true
                            }
                        }
                    })
                }
            }
        })
        findViewById<Button>(R.id.shareButton)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Only checks that a path is stored. shareQrCode checks whether the file exists.
                val qrPath = autoReplyItem?.qrFilePath
                if (qrPath.isNullOrEmpty()) {
                    toast(R.string.qr_code_not_gen)
                } else {
                    shareQrCode()
                }
            }
        })

        // Auto-generation when the screen opens runs only if the rule has incoming text.
        val wpText = autoReplyItem?.incomingText
        if (!wpText.isNullOrEmpty()) {
            generateQrCode()
        }
    }

    /**
     * Builds a template with isEnabled set to false. On success it writes only qrUrl and the URL
     * label, leaving the file name and path alone. On any other status with non-empty text, that
     * text is shown in red in the URL label. Errors go to StackTracePrinter.
     */
    private fun generateQrCode() {
        val qrParams = AutoReplyTemplate()
        qrParams.header = autoReplyItem?.incomingText ?: ""
        qrParams.isEnabled = false

        val repository: QrCodeRepository = QrCodeRepository(applicationContext)
        val qrCode = repository.createWhatsAppQrCode(qrParams)
        qrCode.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<AutoReplyTemplate> {
            override fun accept(response: AutoReplyTemplate) {
                if (response.mode == QrCodeRepository.statusCreated) {
                    autoReplyItem?.qrUrl = response.prefix
                    if (!isFinishing) {
                        findViewById<TextView>(R.id.urlText)?.text = response.prefix
                    }
                } else {
                    if (!response.text.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.urlText)?.text = response.text
                        findViewById<TextView>(R.id.urlText)?.setTextColor(Color.RED)
                    }
                }
            }
        }, StackTracePrinter)
    }

    /**
     * A null path makes !! throw. The catch turns that, like any other exception here, into the
     * file_exist_problem toast plus a log entry and an error report.
     */
    fun shareQrCode() {
        try {
            val qrFile = File(autoReplyItem?.qrFilePath!!)
            if (qrFile.exists()) {
                // The authority must match a FileProvider declared for the app; otherwise
                // getUriForFile throws and the catch below handles it.
                val uri = FileProvider.getUriForFile(applicationContext,
                        "com.syvarix.syvarix.provider", qrFile)

                // Sends the content URI as EXTRA_STREAM with the image/jpeg type, wrapped in a
                // chooser titled with the share string.
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.putExtra(Intent.EXTRA_STREAM, uri)
                share.type = "image/jpeg"
                startActivity(Intent.createChooser(share, resources.getText(R.string.share)))
            } else {
                applicationContext.toast(R.string.file_exist_problem)
            }
        } catch (ex: Exception) {
            applicationContext.toast(R.string.file_exist_problem)
            AppLog.e(logTag, " - Share QR ERROR  = ${ex.message} - ")
            ErrorReporter.logError("$logTag ShareQR", ex)
        }
    }

}
