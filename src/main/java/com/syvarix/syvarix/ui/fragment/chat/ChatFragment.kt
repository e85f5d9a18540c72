/*
 * Displays a chat list backed by MessageAdapter and lets the user send the text typed in
 * messageEditText in one of two ways, chosen in a dialog: to a support number through a WhatsApp
 * view intent, or to CityListPresenter.search. The presenter reports back through the ItemsView
 * callbacks. showItems prepends a page fetched by pull-to-refresh, showLoading and hideLoading
 * reload the adapter and scroll to its end, and showEmpty ends the spinners with a network-error
 * toast. Between onResume and onPause a ChatBus subscription reloads messages, cancels a
 * notification and vibrates on each event.
 */
package com.syvarix.syvarix.ui.fragment.chat

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.adapter.MessageAdapter
import com.syvarix.syvarix.model.MessageRecord
import com.syvarix.syvarix.billing.subscription.SubscriptionInfo2
import com.syvarix.syvarix.model.bus.ChatBus
import com.syvarix.syvarix.model.bus.EventBus
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.ConfigUtil
import com.syvarix.syvarix.utils.NotificationUtil
import io.reactivex.disposables.Disposable
import java.net.URLEncoder
import java.util.Locale
import org.jetbrains.anko.longToast

class ChatFragment : Fragment(), ItemsView,SwipeRefreshLayout.OnRefreshListener {
    /**
     * Activity that supplies the tab position, the toolbar and the toolbar's right-button action;
     * it stays null when the fragment sits in another activity type.
     */
    var host: MainActivity2? = null


    /**
     * Created in onCreateView, so it is null before the first view exists; calls through ?. do
     * nothing then.
     */
    var adapter: MessageAdapter? = null
    /**
     * Created anew on each onCreateView and cleared in onDestroy.
     */
    var presenter: CityListPresenter? = null
    /**
     * Shown only by the in-app send choice; showLoading, showEmpty, showItems and onDestroy
     * dismiss it.
     */
    var progressDialog: ProgressDialog? = null

    /**
     * Holds the ChatBus subscription from onResume until onPause, so bus events are handled only
     * while the fragment is resumed.
     */
    private var disposable: Disposable? = null


    companion object {

        val tag = "ChatFragment"


        /**
         * The host is set here and is not saved in arguments. After the system recreates the
         * fragment, onCreate takes it from the activity.
         */
        fun newInstance(host: MainActivity2?): ChatFragment {
            val fragment = ChatFragment()
            fragment.host = host
            return fragment
        }

    }

    /**
     * Holds the most recent send-choice dialog; each showSendDialog call replaces it.
     */
    private var sendDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as? cast leaves host null if the activity is not a MainActivity2.
        if (host == null) host = activity as? MainActivity2
    }

    /**
     * Both buttons dismiss the dialog first. Positive goes to launchWhatsApp; negative shows
     * progress and passes the current input text to presenter.search. Cancelling sends nothing.
     */
    private fun showSendDialog() {
        val builder = AlertDialog.Builder(context!!)
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            launchWhatsApp()
        }
        val onClickListener2 = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            progressDialog?.show()
            presenter?.apply {
                search(rootView?.findViewById<EditText>(R.id.messageEditText)?.text.toString())
            }
        }
        builder.setPositiveButton(R.string.chat_send_whith_whatsapp_recommend, onClickListener)
        builder.setNegativeButton(R.string.chat_send_whith_chat, onClickListener2)
        builder.setTitle(getString(R.string.chat_send_whith_need_select))
        builder.setCancelable(true)
        sendDialog = builder.create()
        sendDialog?.show()
    }

    private fun launchWhatsApp() {

        var message = ""

        val locale = Locale.getDefault()
        val language = locale.language ?: "en"

        // Falls back to a default SubscriptionInfo2 when no config is loaded, so a license summary
        // is still requested.
        val info = ConfigUtil.instance.getConfig() ?: SubscriptionInfo2()

        val license = info.getLicenseSummary(activity!!) ?: "E2"


        var id = "Error4"

        // A failing deviceId read is swallowed, and the preset id goes into the message instead.
        try {
            id = PrefHelper.getInstance().deviceId
        } catch (e: Exception) {

        }
        // Joins manufacturer, brand and model with " - " separators.
        val model = Build.MANUFACTURER + " - " + Build.BRAND + " - " + Build.MODEL
        val android = Build.VERSION.RELEASE ?: ""
        val appVer = PrefHelper.getInstance().label

        // Support request: language, device id, license, app version, Android version and device model, then the user's text
        message =
                language + " ID: $id $license 6.1.5 317 DSK $appVer\n Android: $android\n $model\n" + if (PrefHelper.getInstance().isCountryNotKz) {
                    getString(R.string.write_you_question)
                } else {
                    getString(R.string.write_you_question)
                } + " \n ${rootView?.findViewById<EditText>(R.id.messageEditText)?.text}"

        val supportNumber = if (PrefHelper.getInstance().isCountryNotKz) {
            PrefHelper.getInstance().mainSupportNumber
        } else {
            PrefHelper.getInstance().mainSupportNumber
        }

        // URL-encodes the whole message as UTF-8 so it fits in the text query parameter; for
        // example, a space becomes "+" and a newline becomes "%0A".
        val url = "https://api.whatsapp.com/send?phone=$supportNumber&text=" + URLEncoder.encode(message, "UTF-8")
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        context?.startActivity(i)
    }

    /**
     * Closes progress, empties the input, reloads the adapter and jumps to lastIndex (0 without an
     * adapter). It hides the scroll-down button because the end is now in view.
     */
    override fun showLoading() {

        progressDialog?.dismiss()
        view?.findViewById<EditText>(R.id.messageEditText)?.setText("")
        adapter?.reloadMessages()
        view?.findViewById<RecyclerView>(R.id.chat_list)?.scrollToPosition(adapter?.lastIndex ?: 0)
        view?.findViewById<FloatingActionButton>(R.id.scrollDownButton)?.visibility = View.GONE

    }

    var rootView: View? = null
    /**
     * Before inflating, creates the presenter, adapter and progress dialog, selects the tab, and
     * sets up a toolbar whose right button calls host.openProblem(false). The listeners capture
     * inflatedView, so they act on this view instance.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        presenter = CityListPresenter(this)

        adapter = MessageAdapter()
        progressDialog = ProgressDialog(activity)
        progressDialog?.setMessage(getString(R.string.sending))
        host?.apply {
            setTabPosition(MainMenuAdapter.problemType)
        }
        host?.createToolbar(R.string.main_menu_problem, true)?.apply {
            findViewById<ImageButton>(R.id.rightButton)?.visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.rightButton)?.setImageResource(R.drawable.ic_send_whatsapp)
            findViewById<ImageButton>(R.id.rightButton)?.setOnClickListener {
                host?.openProblem(false)
            }
        }


        val inflatedView = inflater.inflate(R.layout.fragment_chat, container, false)

        inflatedView.findViewById<RecyclerView>(R.id.chat_list).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        inflatedView.findViewById<RecyclerView>(R.id.chat_list).adapter = adapter
        inflatedView.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        inflatedView.findViewById<Button>(R.id.sendButton).setOnClickListener {

            val msg = inflatedView.findViewById<EditText>(R.id.messageEditText).text.toString()
            // Empty or whitespace-only text does not open the dialog.
            if (msg.trim() != "") {
                showSendDialog()
            }
        }
        inflatedView.findViewById<FloatingActionButton>(R.id.scrollDownButton).setOnClickListener {
            view?.findViewById<RecyclerView>(R.id.chat_list)?.scrollToPosition(adapter?.lastIndex ?: 0)
            view?.findViewById<FloatingActionButton>(R.id.scrollDownButton)?.visibility = View.GONE
        }

        inflatedView.findViewById<RecyclerView>(R.id.chat_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // A positive dy shows the button unless the last visible position equals
                // lastIndex; a zero or negative dy hides it. Example: with lastIndex 20, a last
                // visible row of 15 shows the button and a last visible row of 20 hides it.
                if (dy > 0) {
                    inflatedView.findViewById<FloatingActionButton>(R.id.scrollDownButton)?.visibility = View.VISIBLE

                    val last = (view?.findViewById<RecyclerView>(R.id.chat_list)?.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()

                    if (adapter != null && last == adapter?.lastIndex) {
                        inflatedView.findViewById<FloatingActionButton>(R.id.scrollDownButton)?.visibility = View.GONE
                    }
                } else {
                    inflatedView.findViewById<FloatingActionButton>(R.id.scrollDownButton)?.visibility = View.GONE
                }
            }
        })

        rootView = inflatedView
        return inflatedView
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs when the fragment itself is destroyed, not merely its view. It releases presenter
        // work and any open progress dialog.
        presenter?.clear()
        progressDialog?.dismiss()
    }

    override fun onRefresh() {
        println(adapter?.lastMessageId ?: -1)
        // Passes the adapter's lastMessageId, or -1 without an adapter; showItems and showEmpty
        // are the callbacks that stop the refresh spinner.
        presenter?.loadPage(adapter?.lastMessageId ?: -1)
    }

    override fun onPause() {
        super.onPause()
        // Stops bus handling while paused; onResume subscribes again.
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Marks new messages as seen on entry by clearing NEW_MESSAGE and posting false on
        // EventBus.
        PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.NEW_MESSAGE, false)
        EventBus.instance().postNewChatMessage(false)

        // Each ChatBus value goes to cancelNotification, so it is used as a notification id.
        disposable = ChatBus.instance().observe()
                .subscribe({
                    println("new $it")
                    NotificationUtil(context!!).cancelNotification(it)
                    EventBus.instance().postNewChatMessage(false)

                    adapter?.reloadMessages()
                    view?.findViewById<FloatingActionButton>(R.id.scrollDownButton)?.let { button ->
                        val last = (view?.findViewById<RecyclerView>(R.id.chat_list)?.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                        // Keeps the button hidden only when the last visible row is lastIndex. For
                        // example, if row 10 is visible and lastIndex becomes 11, the button
                        // shows.
                        button.visibility = if (adapter != null && last == adapter?.lastIndex) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }
                    }
                    val v = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                    // Vibrates for 500 ms per event.
                    v.vibrate(500)
                }, ThrowableLogger)


        // Reloads once on resume, independently of any bus event.
        adapter?.reloadMessages()


        NotificationUtil(context!!).cancelNotification(NotificationUtil.newMessageReqCode)
    }

    /**
     * Stops both the progress dialog and the refresh spinner, then shows a long network-error
     * toast.
     */
    override fun showEmpty() {

        progressDialog?.dismiss()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        activity?.longToast(R.string.network_error)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The scroll uses whatever lastIndex the adapter reports at this moment.
        presenter?.loadFirstPage()
        view.findViewById<RecyclerView>(R.id.chat_list)?.scrollToPosition(adapter?.lastIndex ?: 0)
    }

    /**
     * Adds the page ahead of the existing messages without scrolling, which keeps the reader's
     * place after pull-to-refresh.
     */
    override fun showItems(messages: List<MessageRecord>) {
        progressDialog?.dismiss()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        adapter?.prependMessages(messages)
    }

    /**
     * Reloads now and scrolls 200 ms later on this thread's looper; if the view is gone by then,
     * view?. skips the scroll.
     */
    override fun hideLoading() {
        adapter?.reloadMessages()
        Handler().postDelayed({
            view?.findViewById<RecyclerView>(R.id.chat_list)?.scrollToPosition(adapter?.lastIndex!!)
        }, 200)
    }
}
