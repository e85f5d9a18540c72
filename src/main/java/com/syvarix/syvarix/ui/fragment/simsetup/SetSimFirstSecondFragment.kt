/*
 * Lets the user pick which SIM names from the call log count as the first and second SIM, and
 * saves that choice to PrefHelper. onCreateView reads the active subscriptions into SimInfo
 * entries for the info cards. It then loads recent calls and fills one adapter, shared by both
 * spinners, with the sorted distinct fromSim values, preselecting the entries that match the text
 * shown from SimResolver. The save button writes the spinner values to PrefHelper, passes the
 * subscription pairs to SimResolver.map and refreshes the cards. The second spinner and card are
 * used only when more than one subscription is active, and the call-log subscription is disposed
 * with the view.
 */
package com.syvarix.syvarix.ui.fragment.simsetup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.ErrorReporter
import com.syvarix.syvarix.utils.SimDefaults
import com.syvarix.syvarix.utils.SimResolver

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.SortedSet

import org.jetbrains.anko.longToast
import org.joda.time.DateTime

class SetSimFirstSecondFragment : Fragment() {

    /**
     * One adapter feeds both spinners, so they always list the same entries, and clearing or
     * refilling it changes both at once.
     */
    private var adapterSpinner: ArrayAdapter<String>? = null
    /**
     * Assigned in onCreateView; the save button and the call-log consumer use it only after that.
     */
    lateinit var spinnerId: Spinner
    var spinnerSimId2: Spinner? = null
    /**
     * Root view inflated in onCreateView; the help toggle, the call-log consumer and
     * updateSimInfoViews all find their views through it.
     */
    var viewFragment: View? = null

    /**
     * newInstance sets this, and onCreate takes it from the host activity on recreation. When it
     * is null, the toolbar and its help button are not set up.
     */
    private var activity: MainActivity2? = null

    /**
     * Sorted distinct fromSim values from the last call-log load, in the same order they are added
     * to the adapter.
     */
    val simNames = ArrayList<String>()
    /**
     * Filled from the active subscriptions; its size decides whether the second spinner and card
     * are used when loading and saving.
     */
    private val simInfos = ArrayList<SimInfo>()
    private var callsDisposable: Disposable? = null

    /**
     * Display data for one subscription; the last value is the ICC ID text, shown in the SubId
     * view of the card.
     */
    private class SimInfo(
        val name: String,
        val number: String,
        val slotIndex: String,
        val idWwaiting: String
    )

    companion object {
        val TAG = "SetSimFirstSecond"

        /**
         * The host is stored in a field rather than in the arguments Bundle, so it does not
         * survive recreation on its own.
         */
        fun newInstance(c: MainActivity2?): SetSimFirstSecondFragment {
            val fragment = SetSimFirstSecondFragment()
            fragment.activity = c
            return fragment
        }
    }

    /**
     * Returns null until onCreateView has created the adapter.
     */
    fun getSimAdapter() = adapterSpinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (activity == null) activity = getActivity() as? MainActivity2
        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        activity?.createToolbar(R.string.pref_setup_2sim, false)?.let { it ->
            it.findViewById<ImageButton>(R.id.rightButton)?.setVisibility(View.VISIBLE)
            it.findViewById<ImageButton>(R.id.rightButton)?.setImageResource(R.drawable.ic_live_help)


            it.findViewById<ImageButton>(R.id.rightButton)?.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(p0: View?) {

                    // The listener reads viewFragment when it is clicked, so it sees the view
                    // inflated further down; a GONE help text becomes VISIBLE, and any other state
                    // becomes GONE.
                    if (viewFragment == null || viewFragment?.findViewById<TextView>(R.id.textSimSetupHelp)?.visibility == View.GONE) {
                        viewFragment?.findViewById<TextView>(R.id.textSimSetupHelp)?.visibility = View.VISIBLE
                    } else {
                        viewFragment?.findViewById<TextView>(R.id.textSimSetupHelp)?.visibility = View.GONE
                    }
                }
            })
        }

        // Inflate the layout for this fragment
        viewFragment = inflater.inflate(R.layout.fragment_set_sim_first_second, container, false)


        spinnerId = viewFragment!!.findViewById<AppCompatSpinner>(R.id.spinnerSimIdJrnl)
        spinnerSimId2 = viewFragment!!.findViewById<AppCompatSpinner>(R.id.spinnerSimIdJrnl2)


        val adapterList = ArrayList<String>()
        // A placeholder entry shown until the call-log consumer clears the adapter and refills it
        // with SIM names.
        adapterList.add("Load...")
        adapterSpinner = ArrayAdapter<String>(
            context!!,
            android.R.layout.simple_spinner_item,
            adapterList
        )
        adapterSpinner?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerId.adapter = adapterSpinner
        spinnerSimId2?.adapter = adapterSpinner


        // Selecting an entry only logs; the chosen value is read from the spinner when the save
        // button is pressed.
        spinnerId.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>, view: View?,
                arg2: Int, arg3: Long
            ) {
                val mText = getSimAdapter()?.getItem(arg2)
                if (mText != null) {
                    if (mText.length > 0) {
                    }
                }

                AppLog.logger.e(TAG, " SPINNER SELECTED ")
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.logger.e(TAG, " SPINNER onNothingSelected ")
            }
        }

        // Same logging-only behaviour for the second spinner; its selection is also read only on
        // save.
        spinnerSimId2?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?,
                arg2: Int, arg3: Long
            ) {
                val mText = getSimAdapter()?.getItem(arg2)
                if (mText != null) {
                    if (mText.length > 0) {
                    }
                }

                AppLog.logger.e(TAG, " SPINNER SELECTED ")
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {
                AppLog.logger.e(TAG, " SPINNER onNothingSelected ")
            }
        }

        val studentSubject = ArrayList<String>()
        val studentSubjectId = ArrayList<String>()

        val firstSimId = PrefHelper.instance.firstSimId
        val secondSimId = PrefHelper.instance.secondSimId


        context?.let { ctx ->
            if (SimDefaults.getActiveSubscriptions(ctx) != null) {
                SimDefaults.getActiveSubscriptions(ctx)?.let { infoList ->
                    simInfos.clear()
                    infoList.forEach {
                        // Each field falls back to "Unknown" if reading it throws, so one bad
                        // subscription does not stop the loop.
                        val name = try {
                            if (!it.displayName.isNullOrEmpty()) it.displayName.toString() else "Unknown"
                        } catch (e: Exception) {
                            "Unknown"
                        }
                        val number = try {
                            it.number ?: "Unknown"
                        } catch (e: Exception) {
                            it.number ?: "Unknown"
                        }

                        val slotIndex = try {
                            it.simSlotIndex.toString()
                        } catch (e: Exception) {
                            "Unknown"
                        }
                        val iccId = try {
                            it.iccId.toString()
                        } catch (e: Exception) {
                            "Unknown"
                        }

                        val simInfo = SimInfo(name, number, slotIndex, iccId)
                        simInfos.add(simInfo)

                        studentSubject += "#${it.simSlotIndex + 1} ${it.carrierName}"
                        studentSubjectId += it.subscriptionId.toString()


                    }

                    // With two or more subscriptions the second card is shown, with exactly one it
                    // is hidden, and with none neither branch runs and the card keeps its layout
                    // visibility.
                    if (simInfos.size > 1) {
                        viewFragment!!.findViewById<CardView>(R.id.cardview_sim_setup_2).visibility = View.VISIBLE
                    }
                    if (simInfos.size == 1) {
                        viewFragment!!.findViewById<CardView>(R.id.cardview_sim_setup_2).visibility = View.GONE
                    }

                    // Runs after simInfos is rebuilt, so the saved-ID views hold SimResolver's
                    // values before the call-log consumer looks them up.
                    updateSimInfoViews()
                }
            }
        }

        // Start of today minus six days gives a seven-day window that includes today; the value is
        // only logged.
        val time1: DateTime = DateTime.now().withTimeAtStartOfDay().minusDays(7 - 1)
        val d: Long = time1.millis
        AppLog.logger.e("Test_perfomance", " - SetSimFirstSecond - CallLogUtilOnlyFromSim - getCallsCount - time - $d")

        callsDisposable = CallLogUtil(context!!).getCalls(100)
            .subscribe(object : Consumer<List<CallLogItem>> {
                override fun accept(callItems: List<CallLogItem>) {
                    // Example: calls from "B", "A" and "B" give the keys B and A in first-seen
                    // order. The sorted set then turns them into A, B for the adapter.
                    val callsGroupedByName =
                        LinkedHashMap<String, ArrayList<CallLogItem>>() // calls grouped by the SIM they came from
                    for (callLogItem in callItems) {
                        val name = callLogItem.fromSim
                        var arrayListNumber = callsGroupedByName[name]
                        if (arrayListNumber == null) {
                            arrayListNumber = ArrayList()
                            callsGroupedByName[name] = arrayListNumber
                        }
                        arrayListNumber.add(callLogItem)
                    }


                    val simGroup = callsGroupedByName.keys
                    val sortedNames: SortedSet<String> = simGroup.toSortedSet()

                    simNames.clear()
                    for (name in sortedNames) {

                        simNames.add(name)
                    }


                    //Clearing the ArrayAdapter
                    getSimAdapter()?.clear()

                    //Adding items to ArrayAdapter

                    for (simName in simNames) {

                        getSimAdapter()?.add(simName)
                    }

                    //Notify adapter to repaint
                    getSimAdapter()?.notifyDataSetChanged()
                    // Each spinner is positioned on the entry whose text equals its saved-ID view.
                    // Any exception here is passed to ErrorReporter instead of escaping the
                    // consumer.
                    try {
                        val simId = viewFragment!!.findViewById<TextView>(R.id.itemSimInfoSubIdSaved).text.toString()

                        val spinnerPosition = getSimAdapter()?.getPosition(simId)
                        spinnerId.setSelection(spinnerPosition!!)

                        // The second spinner is positioned only when more than one subscription is
                        // active, which matches the visibility of the second card.
                        if (simInfos.size > 1) {
                            val simId2 = viewFragment!!.findViewById<TextView>(R.id.itemSimInfoSubIdSaved2).text.toString()

                            val spinner2Position = getSimAdapter()?.getPosition(simId2)
                            spinnerSimId2?.setSelection(spinner2Position!!)
                        }


                    } catch (e: Exception) {
                        ErrorReporter.logException(TAG, e)
                    }
                }
            })


        viewFragment?.findViewById<Button>(R.id.btnSaveSimSettings)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                val simId: String
                // "99" is the value stored when a spinner has no String selected. If both spinners
                // fall back to it, the two values are equal and the save is refused.
                var simId2 = "99"
                if (simInfos.size > 1) {
                    simId = (spinnerId.selectedItem as? String) ?: "99"
                    simId2 = (spinnerSimId2?.selectedItem as? String) ?: "99"
                    // Saving the same name for both slots is refused with a toast, and nothing is
                    // written to PrefHelper.
                    if (simId == simId2) {
                        context?.longToast(context?.getString(R.string.sim_setup_settings_need_notequal)!!)
                        return
                    } else {

                        PrefHelper.instance.firstSimId = simId
                        PrefHelper.instance.secondSimId = simId2

                        // map runs before updateSimInfoViews, so the refreshed saved-ID views show
                        // whatever SimResolver holds after the remap.
                        SimDefaults.getSubscriptionPairs(context!!)?.let { list ->
                            SimResolver.map(list)
                        }
                        updateSimInfoViews()
                    }
                } else {
                    // With one subscription or none, only the first spinner's value is stored;
                    // secondSimId keeps its previous value.
                    simId = (spinnerId.selectedItem as? String) ?: "99"
                    PrefHelper.instance.firstSimId = simId

                    SimDefaults.getSubscriptionPairs(context!!)?.let { list ->
                        SimResolver.map(list)
                    }
                    updateSimInfoViews()
                }

                // This toast and the flag reset run after every save, in both branches.
                context?.longToast(context?.getString(R.string.btn_sim_settings_saved)!!)
                // Clears the inverse-icon flag and the need-save key, so a completed save turns
                // both off.
                PrefHelper.instance.setInverseIcon(false)
                PrefHelper.instance.setBooleanValue(
                    PrefHelper.Key.KEY_NEES_SAVE_SIM_SETTINGS,
                    false
                )


            }
        })

        return viewFragment
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Stops further call-log results from reaching the consumer, which uses viewFragment and
        // the spinners.
        callsDisposable?.dispose()


    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Nothing is shown while simInfos is empty. With two or more entries the second row shows
     * last(), so with three subscriptions it shows the third one.
     */
    fun updateSimInfoViews() {
        // Returns before touching any view when no subscription was read.
        val simInfo = simInfos.firstOrNull() ?: return

        // Example: slotIndex "0" and name "Carrier" give "#0 Carrier". The spinner entries built
        // in onCreateView add one to the slot index, but these card labels do not.
        var sim1Info = "#${simInfo.slotIndex} ${simInfo.name}"

        viewFragment!!.findViewById<TextView>(R.id.itemSimInfoName).text = sim1Info
        viewFragment!!.findViewById<TextView>(R.id.itemSimInfoNumber).text = simInfo.number
        viewFragment!!.findViewById<TextView>(R.id.itemSimInfoSubId).text = simInfo.idWwaiting

        // This text is what the call-log consumer searches for in the adapter to choose the first
        // spinner's position.
        viewFragment!!.findViewById<TextView>(R.id.itemSimInfoSubIdSaved).text = SimResolver.first

        if (simInfos.size > 1) {
            val simInfo2 = simInfos.last()
            var sim1Info = "#${simInfo2.slotIndex} ${simInfo2.name}"

            viewFragment!!.findViewById<TextView>(R.id.itemSimInfoName2).text = sim1Info
            viewFragment!!.findViewById<TextView>(R.id.itemSimInfoNumber2).text = simInfo2.number
            viewFragment!!.findViewById<TextView>(R.id.itemSimInfoSubId2).text = simInfo2.idWwaiting
            // The same lookup applies to the second spinner, which is positioned only when more
            // than one subscription is active.
            viewFragment!!.findViewById<TextView>(R.id.itemSimInfoSubIdSaved2).text = SimResolver.second

        }
    }


}
