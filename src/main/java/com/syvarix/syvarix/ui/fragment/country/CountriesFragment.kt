/*
 * Shows the country list in a RecyclerView whose CountryAdapter is given the presenter, and
 * implements CountryView so the presenter can drive a progress dialog and an error alert.
 * CountryPresenter.selectCountry calls showCountries, which opens the dialog. On success,
 * hideProgress closes the dialog and leaves the screen through back navigation. On failure,
 * showEmpty closes it and shows a network error alert. The presenter is rebuilt in each
 * onCreateView and cleared in onDestroyView, which also dismisses and drops the dialog.
 */
package com.syvarix.syvarix.ui.fragment.country

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.CountryAdapter
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import org.jetbrains.anko.alert

class CountriesFragment : Fragment(), CountryView {

    private var mainActivity: MainActivity2? = null
    private var adapter: CountryAdapter? = null
    private var presenter: CountryPresenter? = null
    private var progressDialog: ProgressDialog? = null
    override fun showCountries() {
        // Each call creates a new dialog and stores it in the field that hideProgress, showEmpty
        // and onDestroyView dismiss.
        progressDialog = ProgressDialog(activity)
        progressDialog?.setMessage(getString(R.string.set_country))
        progressDialog?.show()
    }

    companion object {
        private const val TAG = "CountriesFragment"
        fun getTag(): String {
            return TAG
        }

        /**
         * mainActivity is set here, or taken from the host in onCreate. When it is null,
         * onCreateView skips the toolbar setup.
         */
        fun newInstance(mainActivity: MainActivity2?): CountriesFragment {
            val fragment = CountriesFragment()
            fragment.setMainActivity(mainActivity)
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity. The first-run
        // screen passes null, and its activity is no MainActivity2, so it stays null there.
        if (mainActivity == null) mainActivity = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        presenter = CountryPresenter(this)
        presenter?.let { presenter ->
            adapter = CountryAdapter(presenter)
            mainActivity?.createToolbar(R.string.countries_title, false)

            val view = inflater.inflate(R.layout.fragment_countries, container, false)
            val listView = view.findViewById<RecyclerView>(R.id.countries_list)

            listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

            listView.adapter = adapter
            return view
        }
        return null

    }

    override fun showEmpty() {
        progressDialog?.dismiss()
        activity?.let {
            // The alert appears only while the fragment has an activity, and its OK button only
            // closes it.
            it.alert {
                title(R.string.error)
                message(R.string.network_error)
                positiveButton(R.string.ok) {}
            }.show()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is cleared before the dialog is dismissed and the field is set to null, so
        // no dialog reference outlives the view.
        presenter?.clear()
        progressDialog?.dismiss()
        progressDialog = null
    }


    fun setMainActivity(mainActivity: MainActivity2?) {
        this.mainActivity = mainActivity
    }


    override fun hideProgress() {
        progressDialog?.dismiss()
        // Back navigation closes this screen once the device has been registered for the chosen
        // country.
        activity?.onBackPressed();
    }
}
