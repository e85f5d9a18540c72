/*
 * Shows a first-run screen with two buttons: one opens this app's system settings page, falling
 * back to the general settings screen, then shows a long toast whose text depends on the device
 * manufacturer. The other button launches MainActivity and finishes the hosting activity. Both
 * settings attempts build their intents through createPackageIntent.
 */
package com.syvarix.syvarix.ui.fragment.firstrun

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.activity.main.MainActivity
import org.jetbrains.anko.longToast
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class FirstRunSettingsFragment : Fragment(){

    private var viewCache: HashMap<Any, Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_first_run_settings_new, container, false)

        view?.findViewById<Button>(R.id.btn_open_settings)?.let {
            it.setOnClickListener { view ->
                openManufacturerSettings()
            }
        }

        view?.findViewById<Button>(R.id.btn_next)?.let {
            it.setOnClickListener { view ->
                activity?.let { context ->
                    context.startActivity<MainActivity>()
                }

                // Finishing the hosting activity after starting MainActivity removes the first-run
                // screen from the back stack, so Back does not return here.
                activity?.finish()
            }
        }

        return view
    }

    /**
     * Points the given settings action at this app through a "package:" URI built from
     * packageName. NO_HISTORY drops the launched screen once the user leaves it, and
     * EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
     */
    fun createPackageIntent(action: String) : Intent {
        return Intent().apply {
            this.action = action
            this.addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.parse("package:${context?.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        }
    }
    /**
     * Tries the app-details page first and, if starting it throws, tries the general settings
     * screen. Only when both throw does it show the error toast and return early, skipping the
     * manufacturer hint.
     */
    fun openManufacturerSettings() {
        try {
            var intent = createPackageIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            activity?.startActivity(intent)
        } catch (e: Exception) {

            try {
                var intent = createPackageIntent(Settings.ACTION_SETTINGS)
                activity?.startActivity(intent)

            } catch (e: Exception) {
                e.printStackTrace()
                activity?.toast(R.string.error_open_settings)
                return
            }
        }

        when{
            // The comparisons ignore case, so "Xiaomi" and "XIAOMI" both match. Honor and Huawei
            // share one instruction, and every other maker gets the generic hint.
            Build.MANUFACTURER.equals( "xiaomi", true ) -> {
                context?.longToast(getString(R.string.xiaomi_instruction))
            }
            Build.MANUFACTURER.equals( "honor", true ) || Build.MANUFACTURER.equals( "huawei", true ) -> {
                context?.longToast(getString(R.string.honor_instruction))
            }
            else -> {
                context?.longToast(getString(R.string.check_phone_settings))
            }
        }

        }


    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache?.clear()
    }


}
