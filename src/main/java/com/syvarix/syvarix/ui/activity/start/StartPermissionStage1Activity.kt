/*
 * Runs an onboarding screen that shows phone, contacts, storage and overlay access as switches. It
 * lets the user grant phone access and, unless preferences disable SMS and calls, SMS and call-log
 * access. Each onResume re-reads the granted state, so changes made in system settings show up on
 * return. A switch tap either asks the system for the permission or, right after a refusal that
 * came within a second of the request, shows an explanation dialog that sends the user to the
 * app's settings page. The continue button checks every permission, then waits for DeviceIdManager
 * to report a saved ID through the listener callbacks, backed by a 10-second timer that retries
 * and finally offers a support dialog.
 */
package com.syvarix.syvarix.ui.activity.start

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AppCompatActivity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.utils.AlertDialogUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.AppSession
import com.syvarix.syvarix.utils.DeviceIdListener
import com.syvarix.syvarix.utils.DeviceIdManager
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.PermissionChecker
import databinding.StartPermissionStage1Binding
import io.reactivex.Observable
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.longToast
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.toast
import org.joda.time.DateTime
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Implements DeviceIdListener so that the DeviceIdManager created in onCreate, which receives this
 * activity, can report device-ID progress back here.
 */
class StartPermissionStage1Activity : AppCompatActivity(), DeviceIdListener {

    /**
     * Serves as the log tag and as the prefix of the error-report key in startTimeoutTimer.
     */
    private val tag = "StartPermissionActivity"

    /**
     * Assigned in onCreate before the click listeners and onResume touch any view.
     */
    private lateinit var binding: StartPermissionStage1Binding

    /**
     * Single slot for the permission and accessibility dialogs: each show method dismisses
     * whatever is stored here before replacing it, so at most one of them is open at a time.
     */
    private var dialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Created once in onCreate; every later use goes through a safe call, so any device-ID step
     * does nothing while this is null.
     */
    private var deviceIdManager: DeviceIdManager? = null

    /**
     * Set the first time refreshPermissionStates asks for outgoing-call access on its own. It
     * lives only in memory, so a recreated activity may ask once more.
     */
    private var outgoingCallsRequested = false

    private val firstRequestCode = 2341	// Не исспользуется пока
    private val phoneRequestCode = 2342	// Запрос разрешений - на телефон
    private val thirdRequestCode = 2343	// Не исспользуется пока
    private val fourthRequestCode = 2344	// Не исспользуется пока
    private val smsRequestCode = 2345	// Запрос разрешений - на отправку смс
    /**
     * Shared by the two-permission request from the call-log switch and the automatic
     * outgoing-calls request in refreshPermissionStates, so both land in the same result branch.
     */
    private val callLogRequestCode = 2346	// Запрос разрешений - на журнал вызовов
    private val accessibilityRequestCode = 2347	// Открытие настроек специальных возможностей

    /**
     * Wall-clock milliseconds stamped just before each request made from a switch tap;
     * onRequestPermissionsResult subtracts it to time a refusal. The automatic request in
     * refreshPermissionStates does not stamp it.
     */
    private var requestTime = 0L



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = StartPermissionStage1Binding.inflate(layoutInflater)
        setContentView(binding.root)
        // Listeners are wired before the first refreshPermissionStates call in onResume;
        // setupClickListeners also hides the SMS and call-log rows when preferences disable them.
        setupClickListeners()

        // Инициализация менеджера для проверки Device ID
        if (deviceIdManager == null) {
            deviceIdManager = DeviceIdManager(applicationContext, this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on first show and again on each return from the system prompt or a settings screen,
        // which is how grants made outside the app reach the switches.
        refreshPermissionStates()
    }

    /**
     * Reads each permission fresh from the system on every call, with nothing cached between
     * calls, and is also called when a dialog is cancelled or declined, to undo a switch toggle.
     */
    fun refreshPermissionStates() {
        // Проверка телефонного разрешения
        val bPermPhoneState = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        // The accessibility switch and its hint are hidden on every refresh, whatever the service
        // state.
        binding.switchAccessibility.setVisibility(View.GONE)
        binding.textAccessibilityHint.setVisibility(View.GONE)

        val contacts_read = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS)
        val bPermContactsRead = contacts_read == PackageManager.PERMISSION_GRANTED
        val container_read = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
        val bPermContainerRead = container_read == PackageManager.PERMISSION_GRANTED
        // Below API 23, drawing over other apps needs no runtime grant, so the switch is hidden
        // and the value counts as granted.
        val bPermOverApps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(applicationContext)
        } else {
            binding.switchOverlay.setVisibility(View.GONE)
            true
        }
        binding.switchPhoneState.setChecked(bPermPhoneState)
        binding.switchAccessibility.setChecked(true)
        binding.switchContacts.setChecked(bPermContactsRead)
        binding.switchStorage.setChecked(bPermContainerRead)
        binding.switchOverlay.setChecked(bPermOverApps)

        // When preferences disable SMS and calls, these rows are not read at all; their switches
        // stay hidden by setupClickListeners.
        if (!PrefHelper.getInstance().isSmsAndCallsDisabled()) {
			// Проверка разрешений для исходящих звонков
            val bCallLogPerm = ContextCompat.checkSelfPermission(
				applicationContext, Manifest.permission.READ_CALL_LOG
			) == PackageManager.PERMISSION_GRANTED
            val bCallPerm = ContextCompat.checkSelfPermission(
				applicationContext, Manifest.permission.PROCESS_OUTGOING_CALLS
			) == PackageManager.PERMISSION_GRANTED
            val bSmsPerm = ContextCompat.checkSelfPermission(
				applicationContext, Manifest.permission.SEND_SMS
			) == PackageManager.PERMISSION_GRANTED
            // On only when both permissions are held. Example: call log granted but outgoing calls
            // denied gives an off switch.
            binding.switchCallLog.setChecked(bCallLogPerm && bCallPerm)
            binding.switchSms.setChecked(bSmsPerm)

            // Covers the case where phone and call-log access exist but outgoing-call access does
            // not. The missing permission is asked for alone, at most once per instance, because
            // of outgoingCallsRequested.
            if (bPermPhoneState && bCallLogPerm && !bCallPerm) {
                if (!outgoingCallsRequested) { outgoingCallsRequested = true
					// Дозапрос разрешения на исходящие звонки - один раз за жизнь активити
					var aStrPermReq = arrayListOf(Manifest.permission.PROCESS_OUTGOING_CALLS)

					// The answer comes back under callLogRequestCode, where the one-second test
					// compares against whatever requestTime the last switch tap left.
					requestPermissions(aStrPermReq.toTypedArray(), callLogRequestCode)
				}
            }
        }
    }

    /**
     * Handles only refusals; grants need nothing here, because onResume refreshes the switches
     * once the prompt closes. Only the first entry of grantResults decides, and an empty result
     * array leaves everything unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Обработка результатов запроса разрешений
            phoneRequestCode -> {	// Телефон
                // Если пользователь отклонил запрос
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Example: a request stamped at 50000 ms and a refusal at 50400 ms give 400,
                    // under 1000, so the flag is set and the dialog opens. A refusal at 52000 ms
                    // gives 2000, and nothing happens.
                    val passedTimeMillis = DateTime.now().millis - requestTime
                    // Отказ получен меньше чем через секунду после запроса
                    if (passedTimeMillis < 1000) {
                        // Setting this while the dialog is shown now means the next tap on a
                        // switch also shows an explanation instead of the system prompt, and that
                        // tap clears the flag.
                        rationaleShown = true
						// Показываем окно с объяснением, зачем нужно разрешение

						var strTitle = applicationContext.getString(R.string.allow_permission_phone)
						if (strTitle == null) {
							strTitle = "Разрешите доступ к телефону"
						}
						var strMessage = applicationContext.getString(R.string.text_for_allow_permission_phone)
						if (strMessage == null) {
							strMessage = "Данное разрешение требуется для определения момента звонка"
						}

						// showPermissionDialog checks this list only for null; being non-null
						// selects the app-settings path rather than accessibility settings.
						val newStupidErrorPermissionString = arrayListOf(Manifest.permission.READ_PHONE_STATE)

						showPermissionDialog(strTitle, strMessage, newStupidErrorPermissionString, phoneRequestCode)
                    }
                }
            }
            callLogRequestCode -> {	// Журнал вызовов
                // Если пользователь отклонил запрос
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    // Отказ получен меньше чем через секунду после запроса
                    val passedTimeMillis = DateTime.now().millis - requestTime
                    // Uses the same one-second rule as the phone branch, measured from the last
                    // stamped request.
                    if (passedTimeMillis < 1000) {
                        // Отказ в разрешении - показываем окно на повторный запрос
                        rationaleShown = true

                        // Показываем окно с объяснением, зачем нужно разрешение
                        val strTitle = applicationContext.getString(R.string.allow_permission_journal)
                        val strMessage = applicationContext.getString(R.string.textForallow_permission_journal)
                        val stupidErrorPermissionString = arrayListOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS)
                        showPermissionDialog(strTitle, strMessage, stupidErrorPermissionString, callLogRequestCode)
                    }
                }
            }
            smsRequestCode -> {	// Отправка смс
                // Если пользователь отклонил запрос
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    // Отказ получен меньше чем через секунду после запроса
                    val passedTimeMillis = DateTime.now().millis - requestTime
                    // Uses the same one-second rule; the dialog leads to the app details page with
                    // the SMS hint toast.
                    if (passedTimeMillis < 1000) {
                        // Отказ в разрешении - показываем окно на повторный запрос
                        rationaleShown = true

                        // Показываем окно с объяснением, зачем нужно разрешение
                        val strTitle = applicationContext.getString(R.string.allow_permission_sms)
                        val strMessage = applicationContext.getString(R.string.textForallow_permission_sms)
                        val stupidErrorPermissionString = arrayListOf(Manifest.permission.SEND_SMS)

                        showPermissionDialog(strTitle, strMessage, stupidErrorPermissionString, smsRequestCode)
                    }
                }
            }
        }
    }


	/**
	 * Wires every tappable control once, from onCreate. The SMS and call-log switches get
	 * listeners only when preferences allow them; otherwise they and their hints are hidden.
	 */
	private fun setupClickListeners() {
        // Кнопка - диалог для включения специальной возможности
		binding.switchAccessibility.setOnClickListener {

			var strTitle = applicationContext?.getString(R.string.allow_accebility)
			if (strTitle==null) {
				strTitle = "Разрешите \"Специальную возможность\""
			}
			var strMessage = applicationContext?.getString(R.string.instruction_for_allow_accebility)
			if (strMessage==null) {
				strMessage = "Для автоматической отправки сообщений с помощью мессенджеров требуется разрешить использование специальной возможности.\n" +
                    "Никакие данные с помощью специальной возможности не собираются и не передаются.\n\n\n" +
                    "КАК ВКЛЮЧИТЬ \"Специальную возможность\":\n" +
                    "- Нажмите ниже \"Разрешить\".\n" +
                    "- Откроются настройки телефона.\n" +
                    "- Найдите раздел \"Установленные приложения\" или \"Скаченные приложения\".\n" +
                    "- СМС-Визитка - включите разрешение."
			}
            // This dialog cannot be dismissed by tapping outside it; its positive button opens
            // accessibility settings and its negative button re-syncs the switches.
            showAccessibilityDialog(strTitle, strMessage)
		}

        // Кнопка - разрешение на телефон
		binding.switchPhoneState.setOnClickListener {
			binding.switchPhoneState.isChecked()
			// Проверка разрешения
			var bPermiss = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
			// A granted permission cannot be revoked from here, so tapping its switch opens the
			// app's system details page instead, with no hint toast.
			if (bPermiss) {
				// Разрешение уже выдано - открываем настройки приложения
				openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, phoneRequestCode, false)
			} else {
				shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
				var aStrPermRequest = arrayListOf(Manifest.permission.READ_PHONE_STATE)

				// Alternates with the system prompt: after a fast refusal, the next tap shows this
				// dialog and clears the flag, and the tap after that asks the system again.
				if (rationaleShown) {	// Прошлый запрос был отклонен сразу - показываем объяснение
					rationaleShown = false

					var strTitle = applicationContext.getString(R.string.allow_permission_phone)
					if (strTitle==null) {
						strTitle = "Разрешите доступ к телефону"
					}
					var strMessage = applicationContext.getString(R.string.text_for_allow_permission_phone)
					if (strMessage==null) {
						strMessage = "Данное разрешение требуется для определения момента звонка"
					}
					showPermissionDialog(strTitle, strMessage, arrayListOf(Manifest.permission.READ_PHONE_STATE), phoneRequestCode)
				} else {
					// Stamped right before the request so that the result handler can measure how
					// fast a refusal came.
					requestTime = DateTime.now().millis

					// Запрос
					requestPermissions(aStrPermRequest.toTypedArray(), phoneRequestCode)
				}
			}
        }

        binding.btnContinue.setOnClickListener {
            val permChecker = PermissionChecker(applicationContext)
            // A new PermissionChecker is built on every tap; the device-ID step starts only when
            // it reports that all permissions are granted.
            val bPermissions = permChecker.checkAllPermissions()

            AppLog.debug(tag, " - Убрать - bPermission = true")

            if (bPermissions) {
				proceedIfDeviceIdReady()
			} else {
				var strNeedAllowPermission = getString(R.string.need_allow_permission)
				longToast(strNeedAllowPermission)
            }
        }

		if (PrefHelper.getInstance().isSmsAndCallsDisabled()) {
			// Скрыть раздел для разрешения совершения звонков и отправка смс
			binding.switchSms.setVisibility(View.GONE)
			binding.switchCallLog.setVisibility(View.GONE)
			binding.textSmsHint.setVisibility(View.GONE)
			binding.textCallLogHint.setVisibility(View.GONE)
        } else {
			binding.switchSms.setOnClickListener {
                // Проверка разрешения
                var bPermiss = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
                // Follows the same pattern as the phone switch: a granted permission opens
                // settings, a fast refusal shows an explanation, otherwise the system is asked
                // after stamping requestTime.
                if (bPermiss) {
                    // Разрешение уже выдано - открываем настройки приложения
                    openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, smsRequestCode, false)
                } else {
                    shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)
                    var aStrPermRequest = arrayListOf(Manifest.permission.SEND_SMS)

                    if (rationaleShown) {
						// Прошлый запрос был отклонен сразу - показываем объяснение
                        rationaleShown = false
                        showPermissionDialog(applicationContext.getString(R.string.allow_permission_sms), applicationContext.getString(R.string.textForallow_permission_sms),
                            arrayListOf(Manifest.permission.SEND_SMS), smsRequestCode
                        )
                    } else {
                        requestTime = DateTime.now().millis

                        // Запрос
                        requestPermissions(aStrPermRequest.toTypedArray(), smsRequestCode)
                    }
                }
            }

			binding.switchCallLog.setOnClickListener {
				// Проверка разрешения
				var bPermiss = (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED)
				if (bPermiss) {
					// Разрешения уже выданы - открываем настройки приложения
					openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null, callLogRequestCode, false)
				} else {
					shouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG)
					// Сразу запрашиваем оба разрешения
					var aStrPermRequest = arrayListOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS)

					// Uses the same alternation as the phone switch; the flag is shared by all
					// three switches, so a fast SMS refusal also makes the next call-log tap show
					// its explanation.
					if (rationaleShown) {
						// Прошлый запрос был отклонен сразу - показываем объяснение
						rationaleShown = false
						showPermissionDialog(applicationContext.getString(R.string.allow_permission_journal), applicationContext.getString(R.string.textForallow_permission_journal),
								arrayListOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS),
								callLogRequestCode
						)
					} else {
						requestTime = DateTime.now().millis

						// Запрос
						requestPermissions(aStrPermRequest.toTypedArray(),
								callLogRequestCode)
					}
				}
            }
        }
    }


	/**
	 * Set only in onRequestPermissionsResult and cleared by the next tap on the phone, SMS or
	 * call-log switch, whichever comes first.
	 */
	private var rationaleShown = false	// при следующем нажатии показать объяснение вместо системного запроса


	/**
	 * The positive button routes by request code to the app details page with a matching hint
	 * toast, or opens accessibility settings when the list is null. A code outside the three
	 * handled ones only dismisses. Cancelling re-reads the switch states.
	 */
	private fun showPermissionDialog(textTitle: String, text: String, arrayPermission: java.util.ArrayList<String>?, codePermissions: Int?) {
        dialog?.dismiss()
        dialog = androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(textTitle)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.permission_allow)) { dialog, _ ->
                    dialog.dismiss()

                    if (arrayPermission == null) {
                        openAccessibilitySettings()
					} else {
						when (codePermissions) {
							phoneRequestCode -> {
								openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.snack_bar_text_permission_need_phone_state_Toast_Instructions), phoneRequestCode, true)
							}
							smsRequestCode -> {
								openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.toast_check_on_sms), smsRequestCode, true)
							}
							callLogRequestCode -> {
								openAppSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, getString(R.string.toast_check_on_journal), callLogRequestCode, true)
							}
						}
					}
                }
                .setOnCancelListener { // User cancelled the dialog
					// A tap has already flipped the switch, so re-reading the real state puts it
					// back when nothing was granted.
					refreshPermissionStates()
				}
                .create()

        dialog?.show()
    }


	// Диалог для включения специальной возможности - не закрывается по нажатию вне окна
	private fun showAccessibilityDialog(textTitle: String, text: String) {
		// Replaces any open dialog; declining re-reads the states, so the toggled switch returns
		// to its real value.
		dialog?.dismiss()
		dialog = androidx.appcompat.app.AlertDialog.Builder(this)
			.setTitle(textTitle)
			.setMessage(text)
			.setCancelable(false)		// Не отключать по нажатию за пределами
			.setPositiveButton(getString(R.string.permission_allow)) { dialog, _ ->		// Перейти в настройки
				dialog.dismiss()
				openAccessibilitySettings()
			}
			.setNegativeButton(getString(R.string.decline)) { dialog, _ ->		// Кнопка отмены
				dialog.dismiss()
				refreshPermissionStates()
			}
			.create()

		dialog?.show()
	}

	/**
	 * Starts from createEmailIntent; the second EXTRA_SUBJECT replaces the first, and the body
	 * carries the device ID, or a fixed error text when none is available. The user picks the mail
	 * app from a chooser.
	 */
	private fun sendSupportEmail() {
		val chooserTitle = getString(R.string.email_shooser_title)
		val subjectText = getString(R.string.email_subject)

		val intent = createEmailIntent().apply { putExtra(Intent.EXTRA_SUBJECT, subjectText);
			val strDeviceIDForI: String = deviceIdManager?.getDeviceId() ?: "Error#2"
			val contentText = "ID: " + strDeviceIDForI + "\n " + getString(R.string.email_description_phone);
			putExtra(Intent.EXTRA_TEXT, contentText);
		}
		val emailIntent = Intent.createChooser(intent, chooserTitle)

		startActivity(emailIntent)
	}

	// Создание интента для письма в поддержку
	private fun createEmailIntent(): Intent {
		val senderEmail = "support@helpdesk.example"
		val subjectText = getString(R.string.email_intent_subject)


		// Builds a send intent with a single-address EXTRA_EMAIL array and a default subject.
		val intent = Intent(Intent.ACTION_SEND).apply { data = Uri.parse("mailto:");
			type = "text/html"; putExtra(Intent.EXTRA_EMAIL, arrayOf(senderEmail));
			putExtra(Intent.EXTRA_SUBJECT, subjectText);
		}
		return intent
	}

	private var retryCount = 0 // число повторных ожиданий Device ID перед показом окна поддержки
	/**
	 * Example from zero: calls one to three raise the count to 3 and each shows the retry dialog.
	 * The fourth finds 3 > 2, resets to 2 and shows support. After that, calls alternate between
	 * one retry dialog (2 to 3) and the support dialog.
	 */
	private fun retryDeviceIdCheck() {
		if (retryCount > 2) {
			retryCount = 2

			showSupportDialog()
		} else {
			retryCount++
            val dialogWait = AlertDialogUtils.createRetryDialog(this)
            // When the factory returns null, nothing is shown for this attempt, but the count has
            // still advanced.
            if (dialogWait != null) {
                dialogWait.show()
            }
		}
	}

	// Диалоговое окно поддержки
	fun showSupportDialog() {
		// Создаём кастомный layout диалога
		val dialogView = layoutInflater.inflate(R.layout.support_dialog, null)

		// Uses the framework AlertDialog with a custom layout and keeps it local, apart from the
		// dialog field, so it neither replaces nor is replaced by the permission dialogs.
		val builder = AlertDialog.Builder(this)
		builder.setView(dialogView)

		val dialogSupp = builder.create()

		val messageText = AppSession.buildSupportMessage(applicationContext) + "\n" + getString(R.string.write_you_question)
		// The number is read from preferences and placed in the link as it is, while the message
		// text is URL-encoded as UTF-8 so that spaces and line breaks survive in the query.
		val sNumber = PrefHelper.getInstance().getSupportWhatsAppNumber()


		// Обработка кнопки WhatsApp - номер берем из настроек
		val whatsapp = dialogView.findViewById<RelativeLayout>(R.id.supportWhatsApp).apply {
			setOnClickListener {
				// Создаем интент с предзаполненным текстом
				val url = "https://api.whatsapp.com/send?phone=$sNumber&text=${URLEncoder.encode(messageText, "UTF-8")}"
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

				// До Android 6.0 включительно и начиная с 8.0
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

				// The new-task flag is added on API 23 and below and on 26 and up, so on 24 and 25
				// the intent is started from the application context without it.
				applicationContext.startActivity(intent)
			}
		}


		// Обработка кнопки Email "Написать на email"
		val email = dialogView.findViewById<RelativeLayout>(R.id.supportEmail).apply {
			setOnClickListener {
				sendSupportEmail()

				// The support dialog closes after the email chooser is launched; the WhatsApp
				// button leaves it open.
				dialogSupp?.dismiss() // Закрываем диалог
			}
		}


		// Кнопка "Закрыть"
		dialogView.findViewById<Button>(R.id.supportClose).setOnClickListener {
			dialogSupp?.dismiss()
		}

		// Показываем диалог
		dialogSupp?.show()
	}

	/**
	 * Launches system accessibility settings under accessibilityRequestCode and shows a long hint
	 * toast at the same time. The new-task flag is set on API 23 and below and on 28 and up. The
	 * result is not read here; onResume refreshes the switches on return.
	 */
	private fun openAccessibilitySettings() {
		// Открываем настройки спец. возможностей

        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(intent, accessibilityRequestCode)

		applicationContext?.let {
			var strNeedAllowPermission = getString(R.string.service_notify_listener_need_perm_description)
			it.longToast(strNeedAllowPermission)
		}
	}

	// Открыть настройки с данными приложения и при необходимости показать подсказку
	private fun openAppSettings(strPerm: String, strPermTextForTost: String?, intReqCode: Int, toastNeed: Boolean) {
		// The package URI points the details screen at this app. The toast appears only when
		// toastNeed is true and the text is non-empty; taps on already-granted switches pass false
		// and null.
		startActivityForResult(Intent(strPerm, Uri.parse("package:" + applicationContext.packageName)), intReqCode)
		if (!strPermTextForTost.isNullOrEmpty() && toastNeed) {
			toast(strPermTextForTost)
		}
	}

	/**
	 * Toasts on the UI thread and starts the shared 10-second timer; if the timer is already
	 * pending, repeated callbacks do not start a second one.
	 */
	override fun onOneSignalTagsNotLoaded() {
		applicationContext.runOnUiThread {
			toast(getString(R.string.waiting_save_dev_id) ?: "Ожидание сохранения настроек")
		}

		startTimeoutTimer()
	}

	override fun onWaitGetTags() {
		applicationContext.runOnUiThread {
			toast(getString(R.string.waiting_loading_onesig_tag) ?: "Ожидание загрузки данных")
		}

		// Uses the same timer as onOneSignalTagsNotLoaded, so whichever callback comes first sets
		// the 10-second deadline.
		startTimeoutTimer()
	}


	// Локальный таймер ожидания Device ID - 10 секунд
	private var timerRunning = false
	/**
	 * Guarded by timerRunning so that only one timer is pending. When it fires on the main thread,
	 * it re-enables continue and, if the activity is still alive, either navigates or counts a
	 * retry. Example: if onDeviceIdState already navigated, finish() has run, so isFinishing skips
	 * that block.
	 */
	private fun startTimeoutTimer() {
		if (!timerRunning) { timerRunning = true
			val ovservT = Observable.timer(10, TimeUnit.SECONDS)

			ovservT.observeOn(AndroidSchedulers.mainThread()).subscribe({
				timerRunning = false

				// Разблокируем кнопку
				binding.btnContinue.setActivated(true)
				binding.btnContinue.setClickable(true)
				binding.btnContinue.setEnabled(true)


				if (!(isDestroyed || isFinishing)) {
					if (deviceIdManager?.isDeviceIdSaved() == true && !navigated) {
						openNextScreen()
					} else {	// Скорее всего отсутствует интернет
						AppLog.error("PrefHelper", " - Прошло 10 секунд - А DeviceID не установлен - скорее всего отсутствует ИНТЕРНЕТ - ")

						retryDeviceIdCheck()
					}
				}
			}, {
				// Errors from the timer stream go to ErrorReporter under a key built from tag.
				ErrorReporter.report(tag + "_TimerGoCheckDevIDPerm", it)
			})
		}
	}

	private var navigated = false
	// Открытие следующего экрана
	private fun openNextScreen() {
		// Set before starting the next screen, so any later callback or timer tick sees it and
		// does not navigate a second time.
		navigated = true
		val permChecker = PermissionChecker(applicationContext)
        // PermissionChecker picks the next screen from the stored app state.
        var nextActivity = permChecker.getNextActivityIntent(PrefHelper.getAppState())

		// The next screen is started from the application context, then this screen finishes so
		// that back does not return to it.
		applicationContext.startActivity(nextActivity)
		finish()
	}

	// Переход дальше, если Device ID уже сохранен, иначе запускаем проверку и блокируем кнопку
	private fun proceedIfDeviceIdReady() {
		// Takes the fast path when the ID is already saved. Otherwise it asks the manager to check
		// with a null argument, shows progress and disables continue until startTimeoutTimer
		// re-enables it; the outcome returns through the listener methods.
		if (deviceIdManager?.isDeviceIdSaved() == true && !navigated) {
			openNextScreen()
		} else {
			deviceIdManager?.checkDeviceId(null)
			binding.progressBar.setVisibility(View.VISIBLE)
			binding.btnContinue.setActivated(false)
			binding.btnContinue.setClickable(false)
			binding.btnContinue.setEnabled(false)
		}
	}

	override fun onDeviceIdState(bStateDevice: Boolean) {
		// True navigates unless navigation already happened; false only toasts and leaves the
		// button as proceedIfDeviceIdReady set it.
		if (bStateDevice) {
			if (!navigated) { openNextScreen() }
		} else {
			applicationContext.runOnUiThread {
				toast(getString(R.string.error_save_device_id) ?: "Ошибка сохранения настроек")
			}
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Only delegates. Changes made in the settings screens opened with the request codes reach
		// the switches through onResume.
		super.onActivityResult(requestCode, resultCode, data)
	}


}
