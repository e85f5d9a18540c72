/*
 * Shows the planner settings screen: it loads stored preferences into a master switch, three
 * spinners and several switches, and writes each user change back through PrefHelper. Flipping the
 * master switch goes through the companion's onEnabledChanged to applySmsWorkState, which marks
 * old calls as seen and then replaces the periodic WorkManagerForSms work tagged
 * "MainWorkManager". The resend switch cancels or replaces its own periodic work under
 * WorkManagerResendMsngrOpenMessage.TAG. Two switches are gated by SendLimitChecker flags read
 * once when the controls are built. onCreateView must assign rootView before setupSettingsControls
 * runs, because every control is found through it.
 */
package com.syvarix.syvarix.ui.fragment.SettingsOther

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.Switch

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.service.OldCallEventScheduler
import com.syvarix.syvarix.service.WorkManagerForSms
import com.syvarix.syvarix.service.WorkManagerResendMsngrOpenMessage
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.SendLimitChecker
import com.syvarix.syvarix.utils.WorkManagerUtils

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast

/**
 * Settings fragment whose controls each map to one PrefHelper key, plus the WorkManager jobs that
 * two of the switches start or stop.
 */
class PlannerSettingsFragment : Fragment() {

    /**
     * Inflated layout, null until onCreateView runs; every findViewById goes through it, so
     * lookups made before then do nothing.
     */
    var rootView: View? = null
        private set
    /**
     * Set through newInstance. A fragment that the system recreates takes it from its activity in
     * onCreate.
     */
    var mainActivity: MainActivity2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // as? gives null when the host is not MainActivity2; onCreateView then skips the toolbar
        // call.
        if (mainActivity == null) mainActivity = activity as? MainActivity2

        arguments?.let {
            val param1 = it.getString("param1")
            val param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mainActivity?.createToolbar(
            R.string.frg_planer_15_enabled_title,
            false
        )
        // Must be assigned before any control lookup below, since they all read rootView.
        rootView =
            inflater.inflate(R.layout.fragment_planer_settings, container, false)

        // Without READ_CONTACTS the master switch is disabled and the stored flag is forced false,
        // so plannerEnabled read just after is false and the switch shows off.
        if (hasContactsPermission()) {
            rootView?.findViewById<SwitchCompat>(R.id.plannerEnabledSwitch)?.isEnabled = true

        } else {
            // The toast needs a Context; context is null when the fragment is not attached.
            if (context != null)
                context?.run {
                    val toastText: String = getString(R.string.toast_permisson_need_contact)
                    longToast(toastText)
                }
            rootView?.findViewById<SwitchCompat>(R.id.plannerEnabledSwitch)?.isEnabled = false
            PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_PLANNER_15_ENABLED, false)
        }

        // The initial checked state and label are set before the listener is attached, so opening
        // the screen does not trigger onEnabledChanged and does not reschedule work.
        val bCall: Boolean = PrefHelper.instance.plannerEnabled
        rootView?.findViewById<SwitchCompat>(R.id.plannerEnabledSwitch)?.isChecked = bCall
        rootView?.findViewById<SwitchCompat>(R.id.plannerEnabledSwitch)?.setText(if (bCall) R.string.planer_15_stat_on else R.string.planer_15_stat_off)

        // The flag is stored and the label updated before the work is scheduled; if scheduling
        // fails, applySmsWorkState's error branch turns both back off.
        rootView?.findViewById<SwitchCompat>(R.id.plannerEnabledSwitch)
            ?.setOnCheckedChangeListener { _, isChecked ->
                PrefHelper.instance.setBooleanValue(
                    PrefHelper.Key.KEY_PLANNER_15_ENABLED,
                    isChecked
                )
                rootView?.findViewById<SwitchCompat>(R.id.plannerEnabledSwitch)?.setText(if (isChecked) R.string.planer_15_stat_on else R.string.planer_15_stat_off)
                onEnabledChanged(this, isChecked)
            }

        // Needs a non-null context, because setupSettingsControls dereferences it with !! many
        // times.
        setupSettingsControls()

        return rootView

    }

    /**
     * Binds every control below the master switch. Each spinner uses a display list and a parallel
     * value list, and spinner position i stands for value i. Each control gets its stored state
     * before its listener is attached.
     */
    fun setupSettingsControls() {

        // Повторных попыток
        val arrResendTryReopenDisplay: ArrayList<String> =
            ArrayList()
        // Labels for the retry count; they must stay in the same order as arrResendTryReopen.
        arrResendTryReopenDisplay.add("1")
        arrResendTryReopenDisplay.add("2")
        arrResendTryReopenDisplay.add("3")
        arrResendTryReopenDisplay.add("5")
        arrResendTryReopenDisplay.add("7")
        arrResendTryReopenDisplay.add("10")
        var arrResendTryReopen: ArrayList<Int> = ArrayList()
        arrResendTryReopen.add(1)
        arrResendTryReopen.add(2)
        arrResendTryReopen.add(3)
        arrResendTryReopen.add(5)
        arrResendTryReopen.add(7)
        arrResendTryReopen.add(10)

        // getPosition returns the index of the stored value, or -1 when it is not among the
        // options, e.g. a stored 4.
        val resendTryReopenSaved = PrefHelper.instance.plannerResendTryReopenCount
        // This Int adapter is only used to look up the position and is never attached to a view.
        val selectedResendTryReopenPosition =
            ArrayAdapter<Int>(
                context!!,
                android.R.layout.simple_spinner_item,
                arrResendTryReopen
            ).getPosition(resendTryReopenSaved)
        val adapterResendTryReopen =
            ArrayAdapter<String>(
                context!!,
                android.R.layout.simple_spinner_item,
                arrResendTryReopenDisplay
            )
        adapterResendTryReopen.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)


        // A Spinner reports its initial selection to the listener once it is laid out, so the
        // value shown is written back to preferences.
        rootView?.findViewById<android.widget.Spinner>(R.id.resendTryReopenSpinner)?.apply {

            this.adapter = adapterResendTryReopen
            this.setSelection(selectedResendTryReopenPosition)
            // Writes the value at the chosen position under
            // KEY_PLANNER_RESEND_OPEN_MSG_COUNT_TRY_REOPEN.
            this.onItemSelectedListener =
                ResendCountSpinnerListener(arrResendTryReopen)
        }

        // Количество циклов переоткрытия
        val arrReopenCountDisplay: ArrayList<String> =
            ArrayList()
        // Eight options for the reopen cycle count, parallel to arrReopenCount.
        arrReopenCountDisplay.add("1")
        arrReopenCountDisplay.add("2")
        arrReopenCountDisplay.add("3")
        arrReopenCountDisplay.add("5")
        arrReopenCountDisplay.add("7")
        arrReopenCountDisplay.add("10")
        arrReopenCountDisplay.add("15")
        arrReopenCountDisplay.add("30")
        var arrReopenCount: ArrayList<Int> = ArrayList()
        arrReopenCount.add(1)
        arrReopenCount.add(2)
        arrReopenCount.add(3)
        arrReopenCount.add(5)
        arrReopenCount.add(7)
        arrReopenCount.add(10)
        arrReopenCount.add(15)
        arrReopenCount.add(30)

        // Read from plannerResendReopenCount; the listener writes back under
        // KEY_PLANNER_RESEND_OPEN_MSG_COUNT_REOPEN.
        val ReopenCountSaved = PrefHelper.instance.plannerResendReopenCount
        val selectedReopenCountPosition =
            ArrayAdapter<Int>(
                context!!,
                android.R.layout.simple_spinner_item,
                arrReopenCount
            ).getPosition(ReopenCountSaved)
        val adapterReopenCount =
            ArrayAdapter<String>(
                context!!,
                android.R.layout.simple_spinner_item,
                arrReopenCountDisplay
            )
        adapterReopenCount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)


        rootView?.findViewById<android.widget.Spinner>(R.id.reopenCountSpinner)?.apply {

            this.adapter = adapterReopenCount
            this.setSelection(selectedReopenCountPosition)
            this.onItemSelectedListener =
                ResendMessageCountSpinnerListener(arrReopenCount)
        }

        // Period labels and values come from two resource arrays, which must have equal length and
        // matching order, because the position chosen in the labels indexes the values.
        val arrPeriod: Array<String>? =
            context?.resources?.getStringArray(R.array.array_str_day_check_resend_open_msg)
        // getIntArray yields an IntArray; toTypedArray boxes it into Array<Int> so that
        // ArrayAdapter<Int>.getPosition and the listener can use it.
        val arrPeriodInt: Array<Int>? =
            context?.resources?.getIntArray(R.array.array_int_day_check_resend_open_msg)?.toTypedArray()

        val resendReopenSmsPeriodSaved = PrefHelper.instance.plannerResendOpenMsgPeriod
        val selectedRResendReopenSmsPeriodPosition =
            ArrayAdapter<Int>(
                context!!,
                android.R.layout.simple_spinner_item,
                arrPeriodInt!!
            ).getPosition(resendReopenSmsPeriodSaved)
        val adapterResendReopenSmsPeriod =
            ArrayAdapter<String>(
                context!!,
                android.R.layout.simple_spinner_item,
                arrPeriod!!
            )
        adapterResendReopenSmsPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)


        // The !! on arrPeriodInt throws if the resource lookup gave null, e.g. with no context.
        rootView?.findViewById<android.widget.Spinner>(R.id.resendPeriodSpinner)?.apply {

            this.adapter = adapterResendReopenSmsPeriod
            this.setSelection(selectedRResendReopenSmsPeriodPosition)
            this.onItemSelectedListener =
                ResendPeriodSpinnerListener(arrPeriodInt!!)
        }

        // (1)  Включение отсылки смс из планнера периодически
        rootView?.findViewById<Switch>(R.id.resendOpenMsgSwitch)?.isChecked =
            PrefHelper.instance.isPlannerResendOpenMsgState

        // Turning on cancels any work under the tag before enqueueing, so enabling again leaves
        // one periodic request and not two. The request repeats every 15 minutes, which is
        // WorkManager's minimum period. Its id and the switch state are then saved. Turning off
        // cancels by the same tag and saves the state.
        rootView?.findViewById<Switch>(R.id.resendOpenMsgSwitch)
            ?.setOnCheckedChangeListener { _, bState ->
                // Запускаем Вотчер если отключен и наоборот

                if (bState) {
                    // Вкл. переоткрытие

                    // 1 . Создаем воркероразу
                    WorkManager.getInstance(context!!)
                        .cancelAllWorkByTag(WorkManagerResendMsngrOpenMessage.TAG)

                    // Создаем нашу воркеразу
                    val planWorkMngr =
                        PeriodicWorkRequest.Builder(WorkManagerResendMsngrOpenMessage::class.java, 15, TimeUnit.MINUTES)
                            .addTag(WorkManagerResendMsngrOpenMessage.TAG)
                            .build()

                    // The request's UUID as text, stored under KEY_PLANNER_RESEND_OPEN_MSG_ID.
                    val id =
                        planWorkMngr.id.toString()

                    WorkManager.getInstance(context!!)
                        .enqueue(planWorkMngr)



                    PrefHelper.instance.setStringValue(
                        PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_ID,
                        id
                    )

                    // Сохраняем состояние переключателя в настройках
                    PrefHelper.instance.setBooleanValue(
                        PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE,
                        bState
                    )

                } else {
                    // Откл переоткрытие
                    WorkManager.getInstance(context!!)
                        .cancelAllWorkByTag(WorkManagerResendMsngrOpenMessage.TAG)

                    PrefHelper.instance.setBooleanValue(
                        PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE,
                        bState
                    )
                }
            }

        // Начинать новуюцепочку после последней неудачной
        rootView?.findViewById<Switch>(R.id.startNewAfterLastSwitch)?.isChecked =
            PrefHelper.instance.isPlannerResendStartNewAfterLast
        // Stateless singleton listener that only writes the preference, so it holds no reference
        // to the fragment.
        rootView?.findViewById<Switch>(R.id.startNewAfterLastSwitch)
            ?.setOnCheckedChangeListener(StartNewAfterLastListener)


        // Отправка смс после исчерпания лимита
        rootView?.findViewById<Switch>(R.id.sendSmsAfterLimitSwitch)?.isChecked =
            PrefHelper.instance.isPlannerResendSendSmsAfterLimitTry
        rootView?.findViewById<Switch>(R.id.sendSmsAfterLimitSwitch)
            ?.setOnCheckedChangeListener(SendSmsAfterLimitListener)


        // Установка запуска переоткрытия смс было ли завершение звонка по ссылке
        // только для Макси и выше, иначе не доступно

        val bIsMaxTariffActive = SendLimitChecker.instance.isTariffActive

        // Forcing the stored flag false before it is shown keeps the switch off when the tariff is
        // inactive.
        if (!bIsMaxTariffActive)
            PrefHelper.instance.setBooleanValue(
                PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_FRM_CALL_STATE,
                false
            )

        rootView?.findViewById<Switch>(R.id.resendFromCallSwitch)?.isChecked =
            PrefHelper.instance.isPlannerResendFromCallState
        rootView?.findViewById<Switch>(R.id.resendFromCallSwitch)
            ?.setOnCheckedChangeListener { _, bVisible ->

                if (!bIsMaxTariffActive) {
                    if (context != null)
                        context?.run {
                            val toastText: String? =
                                this@PlannerSettingsFragment.context?.getString(R.string.available_on_maxi)
                            // The literal is used when getString yields null, i.e. when the
                            // fragment has no context.
                            this@PlannerSettingsFragment.context?.toast(toastText ?: "Доступно на тарифе \"Максимальный\"")
                        }

                    rootView?.findViewById<Switch>(R.id.resendFromCallSwitch)?.isChecked = false
                } else {

                    PrefHelper.instance.setBooleanValue(
                        PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_FRM_CALL_STATE,
                        bVisible
                    )
                }
            }


        // Установка запуска переоткрытия смс по завершению из интеграции
        // только для тарифа "Бизнес +", иначе не доступно
        val bIsMagLevelTariffActive = SendLimitChecker.instance.hasActiveSubscription

        // Same gating as the call switch, this time on hasActiveSubscription: the stored flag is
        // cleared so the switch shows off.
        if (!bIsMagLevelTariffActive)
            PrefHelper.instance.setBooleanValue(
                PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_FRM_INTEGRATION_STATE,
                false
            )

        rootView?.findViewById<Switch>(R.id.resendFromIntegrationSwitch)?.isChecked =
            PrefHelper.instance.isPlannerResendFromIntegrationState
        rootView?.findViewById<Switch>(R.id.resendFromIntegrationSwitch)
            ?.setOnCheckedChangeListener { _, bVisible ->

                if (!bIsMagLevelTariffActive) {
                    if (context != null)
                        context?.run {
                            val toastText: String? =
                                this@PlannerSettingsFragment.context?.getString(R.string.available_on_busness_plus)
                            this@PlannerSettingsFragment.context?.toast(toastText ?: "Доступно на тарифе \"Бизнес +\"")
                        }
                    rootView?.findViewById<Switch>(R.id.resendFromIntegrationSwitch)?.isChecked = false
                } else {

                    PrefHelper.instance.setBooleanValue(
                        PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_FRM_INTEGRATION_STATE,
                        bVisible
                    )
                }

            }

        // Показать уведомление для проверки специальных сленьиных настроек
        rootView?.findViewById<Switch>(R.id.accessibilityCheckSwitch)?.isChecked =
            PrefHelper.instance.isAccessibilityCheckNeeded
        // Only stores the flag; this screen does not act on it.
        rootView?.findViewById<Switch>(R.id.accessibilityCheckSwitch)
            ?.setOnCheckedChangeListener(AccessibilityCheckListener)

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private const val TAG = "PlanerSettingsFragment"

        /**
         * The same TAG value as getTag; the nested listener classes log under it.
         */
        val logTag: String
            get() = TAG

        /**
         * A companion function, called on the class, separate from Fragment's own instance
         * getTag().
         */
        fun getTag(): String = TAG


        /**
         * Cancels every job tagged "MainWorkManager" before enqueueing a new 15-minute
         * WorkManagerForSms request, so at most one planner job is queued from here. The new
         * request's id is stored under KEY_PLANNER_15_LAST_ID.
         */
        private fun schedulePeriodicSmsWork(fragment: PlannerSettingsFragment) {
            // Создаем нашу периодическую воркеразу
            WorkManager.getInstance(fragment.context!!)
                .cancelAllWorkByTag("MainWorkManager")

            // --------------------------- планируем нашу анализируйушу воркеразу

            // Создаем нашу воркеразу
            val planWorkMngr =
                PeriodicWorkRequest.Builder(WorkManagerForSms::class.java, 15, TimeUnit.MINUTES)
                    .addTag("MainWorkManager")
                    .build()

            val id =
                planWorkMngr.id.toString()

            WorkManager.getInstance(fragment.context!!)
                .enqueue(planWorkMngr)

            PrefHelper.instance.setStringValue(
                PrefHelper.Key.KEY_PLANNER_15_LAST_ID,
                id
            )
        }

        /**
         * Called from the master switch lambda with the fragment as this; delegates to the
         * instance method.
         */
        private fun onEnabledChanged(fragment: PlannerSettingsFragment, bState: Boolean) {
            fragment.applySmsWorkState(bState)
        }

        /**
         * mainActivity is set on the instance and not in arguments, so a fragment the system
         * recreates depends on the fallback in onCreate.
         */
        fun newInstance(activity: MainActivity2?): PlannerSettingsFragment {

            val frag = PlannerSettingsFragment()
            frag.mainActivity = activity
            return frag
        }
    }

    /**
     * requireContext throws if the fragment is detached; it is called from onCreateView, where a
     * context exists.
     */
    private fun hasContactsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * On true, the Observable has no scheduler, so markOldCallsAsSeen, the work sync and the
     * scheduling all run on the calling thread before this returns. An exception in map reaches
     * the error consumer. On false, only the "MainWorkManager" work is cancelled.
     */
    private fun applySmsWorkState(bState: Boolean) {
        if (bState) {
            // Перепланировали старую отмену (ст. планирование задачи)
            try {
                Observable.just(0)
                    .map {
                        OldCallEventScheduler(context!!).markOldCallsAsSeen()
                        Unit
                    }
                    .subscribe({

                        // The result is only logged; scheduling below goes ahead either way.
                        val bScheduledWork: Boolean = WorkManagerUtils(context!!).syncWorkStatesByTag("MainWorkManager")
                        AppLog.logger.e("WorkManagerForSms", " - MainAct - bScheduledWork = $bScheduledWork - ")

                        schedulePeriodicSmsWork(this)
                    },
                        { throwable ->
                            AppLog.logger.e("WorkManagerForSms", "Pref ERROR msg = ${throwable.message}")
                            // Undoes the master switch after a failure: the stored flag is cleared
                            // first, then the switch and its label are reset.
                            PrefHelper.instance.setBooleanValue(PrefHelper.Key.KEY_PLANNER_15_ENABLED, false)
                            // Setting isChecked false fires the master switch listener with false,
                            // which stores false again and cancels the "MainWorkManager" work.
                            rootView?.findViewById<SwitchCompat>(R.id.plannerEnabledSwitch)?.isChecked = false
                            rootView?.findViewById<SwitchCompat>(R.id.plannerEnabledSwitch)?.setText(R.string.planer_15_stat_off)
                        }
                    )
            } catch ( e: Exception) {
                // Only logs; this branch leaves the stored flag and the switch unchanged.
                AppLog.logger.e("SetEventSeeForOldCall", "ОШИБКА Установка ПРОСМОТРЕНо")
            }


        } else {
            // Только отключаем работу
            WorkManager.getInstance(context!!).cancelAllWorkByTag(
                "MainWorkManager"
            )
        }
    }

    /**
     * Converts a spinner position to a value through aValues and stores it. aValues must be in the
     * same order as the adapter's labels. setIntValue takes the value first and the key second.
     */
    class ResendCountSpinnerListener(var aValues: ArrayList<Int>) :
        AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(arg0: AdapterView<*>) {
            AppLog.logger.e(logTag, " SPINNER onNothingSelected ")
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

            // E.g. position 3 in the retry list holds 5, so 5 is stored.
            val selectedVal: Int = aValues[pos]
            PrefHelper.instance.setIntValue(
                selectedVal,
                PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_COUNT_TRY_REOPEN
            )
            AppLog.logger.e(logTag, " SPINNER SELECTED ")
        }

    }

    class ResendMessageCountSpinnerListener(var aValues: ArrayList<Int>) :
        AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(arg0: AdapterView<*>) {
            AppLog.logger.e(logTag, " SPINNER onNothingSelected ")
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

            // E.g. position 6 in the reopen list holds 15, so 15 is stored.
            val selectedVal: Int = aValues[pos]
            PrefHelper.instance.setIntValue(
                selectedVal,
                PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_COUNT_REOPEN
            )
            AppLog.logger.e(logTag, " SPINNER SELECTED ")
        }

    }

    /**
     * Takes an Array<Int> rather than a list, because the period values come from an int resource
     * array.
     */
    class ResendPeriodSpinnerListener(var aValues: Array<Int>) : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(arg0: AdapterView<*>) {
            AppLog.logger.e(logTag, " SPINNER onNothingSelected ")
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

            // The value at the chosen position of the resource int array is stored as the period.
            val selectedVal: Int = aValues[pos]
            PrefHelper.instance.setIntValue(
                selectedVal,
                PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_PERIOD
            )
            AppLog.logger.e(logTag, " SPINNER SELECTED ")
        }
    }

    private object StartNewAfterLastListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton?, state: Boolean) {

            // Both branches store the new state under the same key.
            if (state) {
                PrefHelper.instance.setBooleanValue(
                    PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE_START_NEW_AFTER_LAST,
                    state
                )
            } else {
                PrefHelper.instance.setBooleanValue(
                    PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE_START_NEW_AFTER_LAST,
                    state
                )
            }
        }
    }

    private object SendSmsAfterLimitListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton?, state: Boolean) {

            // Both branches store the new state under the same key.
            if (state) {
                PrefHelper.instance.setBooleanValue(
                    PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE_SEND_SMS_AFTER_LIMIT_TRY,
                    state
                )
            } else {
                PrefHelper.instance.setBooleanValue(
                    PrefHelper.Key.KEY_PLANNER_RESEND_OPEN_MSG_STATE_SEND_SMS_AFTER_LIMIT_TRY,
                    state
                )
            }
        }
    }

    /**
     * Stores the switch state as the flag read by isAccessibilityCheckNeeded when the screen
     * opens.
     */
    private object AccessibilityCheckListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(compoundButton: CompoundButton?, state: Boolean) {

            PrefHelper.instance.setBooleanValue(
                PrefHelper.Key.KEY_STATE_SETTINGS_NEED_CHECK_ACCEBILITY,
                state
            )
        }
    }

}
