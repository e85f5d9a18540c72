/*
 * Shows the stored incoming-call records in a list and lets the user dial a number or send it a
 * prepared text through a chat app. onViewCreated creates the presenter and adapter and, on the
 * first visit while push-call settings are unset, opens the settings screen. It also builds the
 * shared messageText from the stored BusinessCard. onResume subscribes to PushCallBus so each new
 * number reloads the list, and onPause disposes that subscription. showCalls is called back
 * through CallsView and may ask once to enable the company. Both send actions read the companion
 * messageText, so they depend on onViewCreated having filled it.
 */
package com.syvarix.syvarix.ui.fragment.calls

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.CallsAdapter
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.model.CompanyInfo
import com.syvarix.syvarix.model.PhoneRecord
import com.syvarix.syvarix.model.bus.PushCallBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyContactInfoUtils
import com.syvarix.syvarix.ui.fragment.calls.settings.PushCallSettingsFragment
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.NotificationUtil
import com.syvarix.syvarix.utils.PrefixUtil
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.realm.Realm
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.longToast
import java.net.URLEncoder

/**
 * реализация вкладки posh звонков
 */

class PushCallFragment: Fragment(), CallsView, CallsAdapter.OnCallActionListener {

    /**
     * Created in onViewCreated; onItemClick, onResume and onDestroy use it, so they rely on that
     * having run first.
     */
    private lateinit var presenter: CallsPresenter
    /**
     * Set in onViewCreated; showCalls hands every loaded list to it.
     */
    private var adapter: CallsAdapter?= null
    /**
     * Makes sure onViewCreated opens the settings screen automatically at most once per instance,
     * even when the view is rebuilt on return from it.
     */
    private var settingsOpened: Boolean = false
    /**
     * Used for the tab, the toolbar and to show the settings fragment; while it is null those
     * steps are silently skipped.
     */
    private var mainHost: MainActivity2? = null
    /**
     * Stays non-null after the first alert is built, which keeps showCalls from showing the
     * disabled-company alert again.
     */
    private var dialogBuilder: AlertDialogBuilder? = null

    /**
     * Created in onResume and disposed in onPause, so bus updates reach the list only while the
     * fragment is resumed.
     */
    private var disposable: Disposable? = null

    /**
     * Marks the record through the presenter, then opens the dialer with the number prefilled
     * (ACTION_DIAL does not place the call). It asks the host to refresh and, when the record has
     * a note, updates the matching auto-reply rule.
     */
    override fun onItemClick(callPushData: PhoneRecord) {
        AppLog.logger.e("PushCallFragment", " - CLick call Number - num = ${callPushData.phoneValue} - isCalledByUser = ${callPushData.isReadValue}")
        presenter.updateCallStatus(callPushData)
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", callPushData.phoneValue, null))
        startActivity(intent)
       // A failure of the host refresh is reported and does not stop the auto-reply step below.
       try {
            (mainHost as MainActivity)?.apply {
              refreshPresenter()
            }
        }catch (e: Exception){
            ErrorReporter.report("PushCallFragment.call push update cpunt", e)
        }
        AppLog.logger.e("PushCallFragment", " - CLick call Number - End ")
        callPushData.noteValue.also {
            if (!it.isNullOrEmpty()){
                // The note is the lookup key; when the result's first value is 1 the returned rule
                // is set inactive and saved, otherwise the chain just emits false. Errors are
                // reported, not rethrown.
                AutoReplyContactInfoUtils.instance.loadContactInfo(callPushData.noteValue!!)
                    .flatMap { pair ->
                        if (pair.first == 1) {
                            pair.second?.active = false
                            AutoReplyContactInfoUtils.instance.updateRule(pair.second!!)
                        } else {
                            Observable.just(false)
                        }
                    }
                    .subscribe({}, { t ->
                        t.printStackTrace()
                        ErrorReporter.report("PushCallFragment_update_callback", t)
                    })
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainHost == null) mainHost = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Before inflating, sets the host's tab and toolbar title and shows a settings button that
        // opens PushCallSettingsFragment; without a host only the layout is returned.
        mainHost?.apply {
            setTabPosition(MainMenuAdapter.journalType)
            val toolbar = createToolbar(R.string.main_menu_push_call,true)
            val rightButton = toolbar.findViewById<ImageButton>(R.id.rightButton)
            rightButton.visibility = View.VISIBLE
            rightButton.setImageResource(R.drawable.ic_settings)

            rightButton.setOnClickListener {
                showFragment(PushCallSettingsFragment.Factory.create(this), "PushCallSettingsFragment", true)
            }
        }
        return inflater.inflate(R.layout.fragment_push_call,container,false)
    }

    override fun onPause() {
        super.onPause()
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()

        // Each number from the bus cancels the notification for that number and reloads the list.
        // After subscribing, the list is loaded once right away and the general push-call
        // notification is cancelled.
        disposable = PushCallBus.getInstance()
                .observe()
                .subscribe({num -> println("new $num")
                    NotificationUtil(context!!).cancelNotification(num)
                    presenter.loadCalls()

                },{it?.printStackTrace()})
        presenter.loadCalls()

        NotificationUtil(context!!).cancelNotification(NotificationUtil.pushCallReqCode)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter = CallsPresenter(this)
        adapter = CallsAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.pushCallList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.pushCallList).layoutManager = LinearLayoutManager(context)

        // While push-call settings are unset, the first visit opens settings instead of loading;
        // on later visits, or once settings exist, calls load normally.
        if (!PrefHelper.instance.isPushCallSettings && !settingsOpened){
            settingsOpened = true
            mainHost?.apply {
                showFragment(PushCallSettingsFragment.Factory.create(this), "PushCallSettingsFragment", true)
            }
        }else{
            presenter.loadCalls()
        }

        // j3 yields an Observable, so flatMap unwraps it to the card. Each non-empty field after
        // the company goes on its own line: company "A", empty description, site "s" and phone "p"
        // give "A\ns\np\n" plus the closing string, all placed into the push_call_messages
        // template. If no card exists or a field is null, the error handler only prints the trace
        // and messageText keeps its previous value.
        Observable.just(j3()).flatMap { it }
                .map { b ->
                    val sCompany = if (b.company!!.isEmpty()) "" else b.company.toString()
                    val sDesc = if (b.description!!.isEmpty()) "" else "\n${b.description}"
                    val sSite = if (b.site!!.isEmpty()) "" else "\n${b.site}"
                    val sPhone = if (b.phone!!.isEmpty()) "" else "\n${b.phone}"
                    getString(R.string.push_call_messages,
                            "$sCompany$sDesc$sSite$sPhone\n${getString(R.string.push_call_messages_end_add)}")
                }
                .subscribe({ t -> messageText = t }, { t ->
                    t.printStackTrace()
                })

    }


    override fun showCalls(list: MutableList<PhoneRecord>) {
        // Tells the presenter whether the list is empty before filling the adapter.
        presenter.setRefreshing(list.isEmpty())
        adapter?.setCalls(list)

        // Reads the first stored CompanyInfo as a detached copy so it is usable after the Realm
        // closes; with no scheduler given, this runs on the calling thread.
        Observable.just(1).map {
            var cInfo: CompanyInfo? = null
            Realm.getDefaultInstance().use { realm  ->
                realm.where(CompanyInfo::class.java).findAll()?.let { r ->
                    val realmResult = realm.copyFromRealm(r)
                    cInfo = if (realmResult.isNotEmpty()) realmResult.first() else null
                }
            }
            Pair(1,cInfo)
        }.subscribe({t: Pair<Int, CompanyInfo?> ->
            t.second?.apply {
                // Shown only when a company record exists and is not enabled, and only once per
                // instance. The button labelled yes opens settings; the one labelled no only
                // dismisses.
                if (!isEnabledValue && dialogBuilder == null){
                    dialogBuilder = activity?.alert{
                        title(context!!.getString(R.string.push_call_alert_title))
                        message(context!!.getString(R.string.push_call_alert_may_on))
                        negativeButton(context!!.getString(R.string.yes)){
                            dismiss()
                            mainHost?.apply {
                                showFragment(PushCallSettingsFragment.Factory.create(this), "PushCallSettingsFragment", true)
                            }
                        }
                        positiveButton(context!!.getString(R.string.no)){
                            dismiss()
                        }
                    }
                    dialogBuilder?.show()
                }
            }


        },{t -> t.printStackTrace()})

    }

    override fun setRefreshing(enabled: Boolean) {
        // true shows the empty text and hides the list, false the reverse; the fragment's view
        // must already exist.
        requireView().findViewById<TextView>(R.id.emptyTextView).visibility = if (enabled) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.pushCallList).visibility = if (enabled) View.GONE else View.VISIBLE
    }

    override fun onPrimaryAction(callPushData: PhoneRecord) {
        // The link uses the normalized number with any plus removed and the URL-encoded
        // messageText, e.g. "+123" becomes phone=123.
        var number = PrefixUtil.instance.normalizeNumber(callPushData.phoneValue)
        context?.longToast(R.string.toast_push_call_messages)

        val url = "https://api.whatsapp.com/send?phone=${number?.replace("+","")}&text=${URLEncoder.encode(messageText, "UTF-8")}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Uses the package from getWhatsappPackage, or the default name when none is found. Only
        // an installed package is bound to the intent; otherwise a toast is shown and the link
        // goes to whatever handles it.
        val pkg = getWhatsappPackage(context!!) ?: "com.whatsapp"

        if (isPackageInstalled(pkg, context!!.packageManager)){
            intent.`package` = pkg
        }else{
            context?.longToast(R.string.notify_whats_not_install)

        }

            // FLAG_ACTIVITY_NEW_TASK is added except on SDK 24 and 25.
            val sdkInt = Build.VERSION.SDK_INT
            if (sdkInt>23 && sdkInt<26) {

            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        context?.applicationContext?.startActivity(intent)
    }

    override fun onSecondaryAction(callPushData: PhoneRecord) {
        var sdkInt = Build.VERSION.SDK_INT
        var number = PrefixUtil.instance.normalizeNumber(callPushData.phoneValue)
        context?.longToast(R.string.toast_push_call_messages)

        // The link carries only the number; a non-empty messageText is put on the clipboard with a
        // toast so the user can paste it.
        val uri = Uri.parse( "viber://chat?number=${number?.replace("+","")}")
            if (isPackageInstalled("com.viber.voip", context!!.packageManager)) {
                if (messageText.isNotEmpty()){
                    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    var clip = ClipData.newPlainText("text",messageText)
                    clipboard.setPrimaryClip(clip)
                    context?.longToast(R.string.viber_patter_copied)

                }

                val viberIntent = Intent(Intent.ACTION_VIEW, uri)
                viberIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (sdkInt>23 && sdkInt<28) {

                }else{
                    viberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                // After the chat is started, a preference counter of send attempts is incremented.
                startActivityForResult(viberIntent, 99)
                PrefHelper.instance.incrementIntValue(PrefHelper.Key.KEY_VIBR_COUNT_SEND)

            }else {
                // When the app is missing, its store page opens through the market scheme, and if
                // no activity handles that, through the web address.
                try {
                    val viberIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.viber.voip"))
                    if (sdkInt>23 && sdkInt<28) {

                    }else{
                        viberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    context?.applicationContext?.startActivity(viberIntent)
                } catch (e: ActivityNotFoundException) {
                    val viberIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.viber.voip"))
                    if (sdkInt>23 && sdkInt<28) {

                    }else{
                        viberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    context?.applicationContext?.startActivity(viberIntent)
                }
            }

    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clear()
    }

    companion object {
        /**
         * Shared by every instance; set in onViewCreated and read by both send actions. While
         * empty, the share link carries empty text and nothing is copied.
         */
        var messageText: String = ""

        fun newInstance(host: MainActivity2?): PushCallFragment {
            val fragment = PushCallFragment()
            // Set as a plain field, not in arguments; a fragment the system recreates takes its
            // host from the activity in onCreate.
            fragment.mainHost = host
            return fragment
        }
    }

    /**
     * проверка установлен ли пакет
     */
    fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        // getPackageInfo throws NameNotFoundException for an unknown package, so reaching the next
        // line means it is installed.
        return try {
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * пакет вацапа: сохранённый в настройках, если установлен, иначе обычный, иначе бизнес
     */
    private fun getWhatsappPackage(context: Context): String? {
        val isBusinessInstalled = isPackageInstalled("com.whatsapp.w4b", context.packageManager)
        val isWhatsappInstalled = isPackageInstalled("com.whatsapp", context.packageManager)
        val preferred = PrefHelper.instance.defaultWhatsappPackage
        if (preferred.isNullOrEmpty()) {
            if (isWhatsappInstalled) {
                return "com.whatsapp"
            }
            if (isBusinessInstalled) {
                return "com.whatsapp.w4b"
            }
            return null
        }
        // A stored preference that is no longer installed falls back in the same order as an empty
        // one.
        if (isPackageInstalled(preferred, context.packageManager)) {
            return preferred
        }
        if (isWhatsappInstalled) {
            return "com.whatsapp"
        }
        if (isBusinessInstalled) {
            return "com.whatsapp.w4b"
        }
        return null
    }

    /**
     * Returns an unmanaged copy of the first BusinessCard so it survives closing the Realm. With
     * no card the map yields null, which RxJava 2 turns into an error, so subscribers get onError
     * instead of an item.
     */
    private fun j3(): Observable<BusinessCard> {
        return Observable
                .just(1)
                .map {
                    Realm.getDefaultInstance().use { realm  ->
                        realm.where(BusinessCard::class.java)
                                .findAll()?.let { r ->
                                    val realmResult = realm.copyFromRealm(r)
                                    val card = if (realmResult.isNotEmpty()) realmResult.first() else null
                                    return@use card
                                }
                        return@use null

                    }

                }

    }

}
