/*
 * Shows the most recent call-log entries in a list and lets the user add the selected ones to the
 * black list. onViewCreated loads up to 100 calls through CallLogUtil, turns them into a mutable
 * list and hands them to the CallLogAdapter built in onCreateView, which runs first in the
 * fragment lifecycle. The button click passes the adapter's selected items to BlackListUtil and,
 * on a true result, uploads the ignore list before leaving the screen. The private function
 * objects above the class are the mapping and error steps of these two chains, and each error is
 * printed and reported under this fragment's tag.
 */
package com.syvarix.syvarix.ui.fragment.blacklist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.CallLogAdapter
import com.syvarix.syvarix.model.data.calls.CallLogItem
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.ui.fragment.base.BlackListSyncManager
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.BlackListUtil
import com.syvarix.syvarix.utils.CallLogUtil
import com.syvarix.syvarix.utils.ErrorReporter
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * Gives the subscriber in onViewCreated a MutableList instead of the read-only list that
 * CallLogUtil emits.
 */
private object ToMutableListMapper : Function<List<CallLogItem>, MutableList<CallLogItem>> {
	override fun apply(items: List<CallLogItem>): MutableList<CallLogItem> {
		return items.toMutableList()
	}
}

/**
 * The report key joins the companion tag with ".getCalls", giving "CallsFragment.getCalls".
 */
private object LoadCallsErrorHandler : Consumer<Throwable> {
	override fun accept(e1: Throwable) {
		e1.printStackTrace()
		ErrorReporter.report("${BlackListPickerFragment.getTag()}.getCalls", e1)
	}
}

/**
 * flatMap subscribes to the Boolean stream returned here for each selection it receives.
 */
private object BlackListMapper : Function<List<CallLogItem>, Observable<Boolean>> {
	override fun apply(itGetselect: List<CallLogItem>): Observable<Boolean> {
		return BlackListUtil.getInstance().addCallLogsToBlackList(itGetselect)
	}
}

private object AddToBlackListErrorHandler : Consumer<Throwable> {
	override fun accept(e: Throwable) {
		e.printStackTrace()
		ErrorReporter.report("${BlackListPickerFragment.getTag()}.addToBlackList", e)
	}
}

class BlackListPickerFragment : Fragment() {

	/**
	 * Set by newInstance; a fragment recreated by the framework through the empty constructor takes
	 * it from its host in onCreate.
	 */
	var mainActivity: MainActivity2? = null
	var adapter: CallLogAdapter? = null
	private var loadCallsDisposable: Disposable? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A host set through newInstance is kept. The safe cast leaves the field null when the
		// host is another activity, and the toolbar call in onCreateView is then skipped.
		if (mainActivity == null) mainActivity = activity as? MainActivity2
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
			inflater.inflate(R.layout.fragment_calls, container, false)!!.also { view ->
				mainActivity?.createToolbar(R.string.call_log_title, false)
				// A new, empty adapter is made each time the view is built. It stays empty until
				// the load in onViewCreated fills it.
				adapter = CallLogAdapter()
				with(view) {
					findViewById<RecyclerView>(R.id.callsList).apply {
				layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
			}.adapter = adapter
			findViewById<Button>(R.id.addToBlackListButton).setOnClickListener {
				// Selected items go to the black list only when the adapter exists. A null adapter
				// makes the click do nothing.
				adapter?.getSelectedItems()?.flatMap(BlackListMapper)
						?.subscribe(object : Consumer<Boolean> {
							override fun accept(b: Boolean) {
								// The ignore list is uploaded only on true, but the screen is left
								// either way. On an error only AddToBlackListErrorHandler runs,
								// and the screen stays open.
								if (b)
									BlackListSyncManager().uploadIgnoreList()
								activity?.onBackPressed()
							}
						}, AddToBlackListErrorHandler)
			}
		}
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		AppLog.logger.info("Test_perfomance", " - CallsFragment - CallLogUtil - getCalls - limit 100")
		// activity!! requires the fragment to be attached. The disposable is kept so that
		// onDestroyView can stop results from reaching a view that is gone.
		loadCallsDisposable = CallLogUtil(activity!!).getCalls(100)
				.map(ToMutableListMapper)
				.subscribe(object : Consumer<MutableList<CallLogItem>> {
					override fun accept(it: MutableList<CallLogItem>) {
						val log = it
						// Replaces the whole list and redraws every row, because no item-level
						// change is computed.
						adapter?.callLogs = log
						adapter?.notifyDataSetChanged()
					}
					
				}, LoadCallsErrorHandler)
	}

    override fun onDestroyView() {
        // Disposing before super stops a late load result from touching the adapter after the view
        // is destroyed.
        loadCallsDisposable?.dispose()
        loadCallsDisposable = null
        super.onDestroyView()
    }
	
	companion object {
		/**
		 * The error report keys at the top of this file also use this tag.
		 */
		private const val TAG = "CallsFragment"
		
		fun getTag(): String {
			return TAG
		}
		
		/**
		 * The activity may be null, in which case onCreate takes the host instead.
		 */
		fun newInstance(mainActivity: MainActivity2?): BlackListPickerFragment {
			val view =
					BlackListPickerFragment()
			view.mainActivity = mainActivity
			return view
		}
	}
}
