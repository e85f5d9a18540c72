/*
 * Lets the user change their profile URL. The fragment inflates the form, creates a
 * ProfileUrlChange presenter with itself as its ProfileActionListener, and sends trimmed,
 * non-blank input to presenter.changeUrl. The presenter answers through the listener methods:
 * onItemSelected fills the field from a BusinessCard, errorUrlChange and errorNetwork show alerts,
 * and onRetry returns to ProfileFragment with a success toast. onCreateView must run before
 * onViewCreated or any callback, because they use the lateinit presenter and view.
 */
package com.syvarix.syvarix.ui.fragment.profile

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.adapter.MainMenuAdapter
import com.syvarix.syvarix.model.BusinessCard
import com.syvarix.syvarix.ui.activity.main.MainActivity2
import org.jetbrains.anko.alert
import org.jetbrains.anko.toast

class ProfileUrlChangeFragment : Fragment(), ProfileActionListener {

    private var mainScreen: MainActivity2? = null
    /**
     * Set in onCreateView. Reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: ProfileUrlChange
    private lateinit var viewUrlChange: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainScreen == null) mainScreen = activity as? MainActivity2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mainScreen?.createToolbar(R.string.fragment_profile_title, false)
        mainScreen?.setTabPosition(MainMenuAdapter.historyType)
        viewUrlChange = inflater.inflate(R.layout.fragment_profile_change_url, container, false)
        presenter = ProfileUrlChange(this)
        return viewUrlChange
    }

    override fun errorNetwork() {
        activity?.let {
            it.alert {
                title(R.string.error)
                message(R.string.error_url_network)
                positiveButton(R.string.ok) { }
                // Reads the field again when tapped, so any edits made after the failure are the
                // ones sent.
                negativeButton(R.string.retry) {
                    val url = viewUrlChange.findViewById<EditText>(R.id.editViewUrl).text.toString().trim()
                    presenter.changeUrl(url)
                    dismiss()
                }
            }.apply { cancellable(false) }.show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs on every view creation, before the click listener is attached.
        presenter.saveProfile()
        viewUrlChange.findViewById<Button>(R.id.buttonChangeUrl).setOnClickListener {
            var url = viewUrlChange.findViewById<EditText>(R.id.editViewUrl).text.toString().trim()
            // For example, input of only spaces trims to an empty string and shows the
            // required-fields alert instead of calling the presenter.
            if (url.isNotBlank()) {
                presenter.changeUrl(url)
            } else {
                activity?.let {
                    it.alert {
                        title(R.string.error)
                        message(R.string.error_required_fields)
                        positiveButton(R.string.ok) { }
                    }.show()
                }
            }
        }
    }

    override fun errorUrlChange() {
        activity?.let {
            it.alert {
                title(R.string.error)
                message(R.string.error_url_name_exist)
                positiveButton(R.string.ok) { }
            }.apply { cancellable(false) }.show()
        }
    }

    override fun onRetry() {
        mainScreen?.let {
            it.showFragment(ProfileFragment.newInstance(it), ProfileFragment.getTag(), false)
        }
        activity?.let {
            it.toast(R.string.url_change_success)
        }
    }

    override fun onItemSelected(profileRealm: BusinessCard?) {
        profileRealm?.let {
            // A null card leaves the field unchanged. A card with a null url clears the field.
            viewUrlChange.findViewById<EditText>(R.id.editViewUrl).text =
                Editable.Factory.getInstance().newEditable(it.url ?: "")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        private const val TAG = "ProfileUrlChangeFragment"
        fun newInstance(mainScreen: MainActivity2?): ProfileUrlChangeFragment {
            val fragment = ProfileUrlChangeFragment()
            // If this is null, the host stays unset until onCreate falls back to casting the
            // activity.
            mainScreen?.let {
                fragment.mainScreen = it
            }
            return fragment
        }

        fun getTag() = TAG
    }
}
