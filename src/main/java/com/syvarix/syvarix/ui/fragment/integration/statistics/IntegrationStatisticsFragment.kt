/*
 * Shows counts of queued API work by state and lets the user cancel that work. On each resume,
 * refreshCounts gets the collected statuses from WorkManagerUtils. It sums one field of each of
 * the four slots into each of five counters and writes them to the text views bound in
 * onCreateView. The sum of the slots' label counts goes into totalCount instead. The cancel button
 * reads totalCount: above zero it asks for confirmation showing that number, then cancels all work
 * under four tags and recounts; at zero it only shows a toast.
 */
package com.syvarix.syvarix.ui.fragment.integration.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import com.syvarix.syvarix.R
import com.syvarix.syvarix.service.WorkManagerKey
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import com.syvarix.syvarix.utils.WorkManagerUtils
import org.jetbrains.anko.AlertDialogBuilder
import org.jetbrains.anko.toast

@Suppress("JoinDeclarationAndAssignment", "ProtectedInFinal", "UNUSED_VARIABLE")
class IntegrationStatisticsFragment : Fragment() {
    var navigator: MainActivity2? = null

    private var rootView: View? = null

    private var cancelButton: AppCompatButton? = null

    private var successText: TextView? = null
    private var enqueuedText: TextView? = null
    private var cancelledText: TextView? = null
    private var errorText: TextView? = null
    private var blockedText: TextView? = null

    /**
     * Set only by refreshCounts and read by the cancel button. It stays 0 until the first refresh.
     */
    var totalCount: Int = 0

    companion object {
        private val TAG = "IntegrationStatisticsFragment"
        fun getLogTag() = TAG
        fun newInstance(navigator: MainActivity2?): IntegrationStatisticsFragment {
            val frag = IntegrationStatisticsFragment()
            frag.navigator = navigator
            return frag
        }
    }

    /**
     * Needs an attached fragment, because requireContext throws otherwise. The recount afterwards
     * updates the shown numbers and the totalCount used by the next tap.
     */
    private fun cancelWorkByTags() {
        // Cancel all queued API work, then recount
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag(WorkManagerKey.TAG_WORK_SEND_WHATS_APP_API.name)
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag(WorkManagerKey.TAG_WORK_SEND_WHATS_AUTOREPLY_API.name)
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag(WorkManagerKey.TAG_WORK_SEND_FILE_WHTP_API.name)
        WorkManager.getInstance(requireContext()).cancelAllWorkByTag(WorkManagerKey.TAG_WORK_CHECK_MSNGR_WHTSAPP_API.name)
        refreshCounts()
    }

    /**
     * Each counter adds one field across the left, top, bottom and right slots, counting a null
     * slot as 0. For example, marginTop values 2, null, 1 and 0 give 3 in successText. If the
     * views are not yet bound, the setText calls are skipped.
     */
    private fun refreshCounts() {
        val cacheInfoAppData = WorkManagerUtils(requireContext()).collectAllStatuses()

        var workInfoStatus: Int =
            ((cacheInfoAppData.leftSlot?.marginTop ?: 0) +
                    (cacheInfoAppData.topSlot?.marginTop ?: 0) +
                    (cacheInfoAppData.bottomSlot?.marginTop ?: 0) +
                    (cacheInfoAppData.rightSlot?.marginTop ?: 0))

        successText?.setText(workInfoStatus.toString())

        var workInfoEnqueues: Int =
            ((cacheInfoAppData.leftSlot?.marginEnd ?: 0) +
                    (cacheInfoAppData.topSlot?.marginEnd ?: 0) +
                    (cacheInfoAppData.bottomSlot?.marginEnd ?: 0) +
                    (cacheInfoAppData.rightSlot?.marginEnd ?: 0))

        enqueuedText?.setText(workInfoEnqueues.toString())

        var workInfoCancelled: Int =
            ((cacheInfoAppData.leftSlot?.width ?: 0) +
                    (cacheInfoAppData.topSlot?.width ?: 0) +
                    (cacheInfoAppData.bottomSlot?.width ?: 0) +
                    (cacheInfoAppData.rightSlot?.width ?: 0))

        cancelledText?.setText(workInfoCancelled.toString())

        var workInfoErrors: Int =
            ((cacheInfoAppData.leftSlot?.height ?: 0) +
                    (cacheInfoAppData.topSlot?.height ?: 0) +
                    (cacheInfoAppData.bottomSlot?.height ?: 0) +
                    (cacheInfoAppData.rightSlot?.height ?: 0))

        errorText?.setText(workInfoErrors.toString())

        var workInfoBlocks: Int =
            ((cacheInfoAppData.leftSlot?.marginStart ?: 0) +
                    (cacheInfoAppData.topSlot?.marginStart ?: 0) +
                    (cacheInfoAppData.bottomSlot?.marginStart ?: 0) +
                    (cacheInfoAppData.rightSlot?.marginStart ?: 0))

        blockedText?.setText(workInfoBlocks.toString())

        // A null slot or a null labels list adds 0. The result is not displayed; it is kept for
        // the cancel button.
        var workInfotTotal: Int =
            ((cacheInfoAppData.leftSlot?.labels?.size ?: 0) +
                    (cacheInfoAppData.topSlot?.labels?.size ?: 0) +
                    (cacheInfoAppData.bottomSlot?.labels?.size ?: 0) +
                    (cacheInfoAppData.rightSlot?.labels?.size ?: 0))

        totalCount = workInfotTotal
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (navigator == null) navigator = activity as? MainActivity2
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_integration_statistics, container, false)

        navigator?.createToolbar(R.string.integration_statistics, false)

        // Views are looked up by id on the inflated root. A missing id leaves its field null, and
        // refreshCounts then skips that view.
        cancelButton = rootView?.findViewById(R.id.btn_workman_api_stat_cancel)

        successText = rootView?.findViewById(R.id.txtv_workman_api_stat_succes)
        enqueuedText = rootView?.findViewById(R.id.txtv_workman_api_stat_enqueued)
        cancelledText = rootView?.findViewById(R.id.txtv_workman_api_stat_cancelled)
        errorText = rootView?.findViewById(R.id.txtv_workman_api_stat_error)
        blockedText = rootView?.findViewById(R.id.txtv_workman_api_stat_blocked)

        cancelButton?.setOnClickListener(View.OnClickListener {

            // Uses the total from the latest refresh, which is a snapshot and does not track work
            // that changed state since.
            if (totalCount > 0) {

                AlertDialogBuilder(requireContext()).apply {
                    // The message shows the current total. Confirming cancels the work and
                    // recounts before closing the dialog.
                    message("Вы действительно хотите отменить $totalCount запланированных сообщений?")
                    positiveButton(R.string.ok) {
                        cancelWorkByTags()
                        dismiss()
                    }
                    negativeButton(R.string.no) {
                        dismiss()
                    }
                }.show()

            } else {
                // With nothing counted, only a toast appears, and only while a context is
                // attached.
                context?.let { it1 -> it1.toast("Нечего отменять") }
            }
        })

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()

        // Recounting on each resume keeps the numbers and totalCount current whenever the user
        // returns to this screen.
        refreshCounts()
    }
}
