/*
 * Screen that lists the logger's entries, lets the user switch logging on or off and clears the
 * log. onCreateView reads the PREF_KEY_NEED_LOGGER preference into the switch, writes each toggle
 * back to it, and fills the adapter from Logger.getInstance().logs. When getInstance throws,
 * Logger.start is called and the list stays as it was. The host activity comes from newInstance,
 * or from the attached activity when the system recreates the fragment.
 */
package com.syvarix.syvarix.ui.fragment.otherservicelog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.Logger
import com.syvarix.syvarix.utils.LogEntry

class LogListOtherServiceFragment : Fragment() {

    /**
     * Used only to set up the toolbar in onCreateView.
     */
    private var host: MainActivity2? = null
    private var rootView: View? = null
    private var logRecycler: RecyclerView? = null
    private var adapter: LogListAdapter? = null
    private var loggerSwitch: SwitchCompat? = null
    private var clearButton: Button? = null

    /**
     * Null until onCreateView has run.
     */
    fun getAdapter(): LogListAdapter? {
        return adapter
    }

    fun setHost(host: MainActivity2?) {
        this.host = host
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (host == null) host = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_log_list_other_service, container, false)
        // host is set through newInstance or, on recreation, in onCreate. When it is null, the
        // toolbar is not set up.
        host?.createToolbar(R.string.other_service_list_logs, false)

        logRecycler = rootView?.findViewById(R.id.frg_other_service_rcclv_logs)

        loggerSwitch = rootView?.findViewById<SwitchCompat?>(R.id.frg_other_service_swt_state)
        loggerSwitch?.text = if (PrefHelper.getInstance().getBoolean(PrefHelper.Key.PREF_KEY_NEED_LOGGER)) {
            "Логирование ВТКЛючено"
        } else {
            "Логирование ОТКЛючено"
        }
        // The checked state is set before the listener is attached, so this does not fire it or
        // write the preference back.
        loggerSwitch?.isChecked = PrefHelper.getInstance().getBoolean(PrefHelper.Key.PREF_KEY_NEED_LOGGER)

        // Stays empty when the logger cannot be reached, so the adapter still gets a list.
        var logs: MutableList<LogEntry> = mutableListOf()

        // Each toggle saves the preference, but only switching on reloads the list. Switching off
        // leaves the shown entries in place. The listener reads the adapter field when it fires,
        // so the adapter being created below is not a problem.
        loggerSwitch?.setOnCheckedChangeListener { button, isCheked ->

            PrefHelper.getInstance().setBooleanValue(PrefHelper.Key.PREF_KEY_NEED_LOGGER, isCheked)

            if (isCheked) {
                try {
                    logs = Logger.getInstance().logs
                    adapter?.setLogs(logs)
                } catch (e: Exception) {
                    // The list is not refreshed after starting the logger. Entries appear on the
                    // next toggle or the next time the view is created.
                    Logger.start(requireContext())
                }
            }

            loggerSwitch?.text = if (isCheked) {
                "Логирование ВТКЛючено"
            } else {
                "Логирование ОТКЛючено"
            }
        }

        adapter = LogListAdapter()
        logRecycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        logRecycler?.adapter = adapter

        try {
            logs = Logger.getInstance().logs
        } catch (e: Exception) {
            Logger.start(requireContext())
        }

        // setLogs sorts whatever list Logger returned, in place.
        adapter?.setLogs(logs)

        clearButton = rootView?.findViewById<Button?>(R.id.frg_other_service_btnclear)
        clearButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Any exception is swallowed, so when the logger is not available the button does
                // nothing.
                try {
                    Logger.getInstance().clearLogs()
                    adapter?.setLogs(Logger.getInstance().logs)
                } catch (e: Exception) {
                }
            }
        })

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Null until onCreateView has run.
     */
    fun getLoggerSwitch(): SwitchCompat? {
        return loggerSwitch
    }

    companion object LogFragmentFactory {
        private val TAG = "LogListOtherService"
        fun getTag(): String {
            return TAG
        }

        /**
         * The host is not stored in the fragment's arguments, so after recreation it comes only
         * from the fallback in onCreate.
         */
        fun newInstance(mainActivity: MainActivity2?): LogListOtherServiceFragment {
            val fragment = LogListOtherServiceFragment()
            fragment.setHost(mainActivity)
            return fragment
        }
    }
}
