/*
 * Lists the user's third-party services and opens AddNewOtherServiceFragment through
 * MainActivity2, either with a fresh ServiceSettings from the add button or with a tapped row. The
 * host reference comes from newInstance or, after recreation, from onCreate. Every call on it is
 * null-safe, so without a MainActivity2 host the toolbar and navigation calls do nothing.
 * onCreateView creates the adapter with this fragment as its Listener and starts loading in the
 * same pass.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity2

class OtherServiceListFragment : Fragment(), OtherServiceAdapter.Listener {

    var mainActivity: MainActivity2? = null

    private var rootView: View? = null
    /**
     * A new adapter is created, and a new load started, each time onCreateView rebuilds the view.
     */
    private var adapter: OtherServiceAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var addButton: Button? = null
    /**
     * Holds the blank settings created by the add button. Nothing else in this class reads it.
     */
    var selectedServer: ServiceSettings? = null


    companion object {

        /**
         * mainActivity is set here. A fragment that the system recreates takes it from its host
         * activity in onCreate.
         */
        fun newInstance(mainActivity: MainActivity2?): OtherServiceListFragment {
            val fragment = OtherServiceListFragment()
            fragment.mainActivity = mainActivity
            return fragment
        }

        private const val TAG = "OtherServiceListFragment"
        val tag: String
            get() = TAG
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_other_service_list, container, false)
        val toolbar = mainActivity?.createToolbar(R.string.other_service_list, false)
        toolbar?.findViewById<ImageButton>(R.id.rightButton)?.visibility = View.GONE
        recyclerView = rootView?.findViewById(R.id.rcclv_other_server_list)
        adapter = OtherServiceAdapter(this)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView?.adapter = adapter
        // Loading starts right after the adapter is attached, so the first frame shows the
        // adapter's placeholder row.
        adapter?.loadItems()
        addButton = rootView?.findViewById(R.id.other_servece_list_btn_add_service)
        addButton?.setOnClickListener {
            // Each click creates a fresh ServiceSettings, so every new-service screen starts from
            // defaults.
            selectedServer = ServiceSettings()
            // The third argument is true here and false for an existing row in onServiceClick.
            // That argument and the settings object passed are the only differences between the
            // two paths.
            mainActivity?.showFragment(AddNewOtherServiceFragment.newInstance(mainActivity, selectedServer!!, true), AddNewOtherServiceFragment.tag, true)
        }
        return rootView
    }


    override fun onServiceClick(mdOtherServer: ServiceSettings) {
        mainActivity?.showFragment(AddNewOtherServiceFragment.newInstance(mainActivity, mdOtherServer, false), AddNewOtherServiceFragment.tag, true)
    }

}
