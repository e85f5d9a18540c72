/*
 * Lets the user open the system settings page for one of three notification channels: SMS,
 * messenger and other notifications. Each button handler reads the channel's id, name and
 * description from string resources and its importance from PrefHelper. It creates the channel
 * through NotificationManager only if no channel with that id exists yet, then starts the system
 * channel settings activity for that id. On devices below Android O the handlers have no visible
 * effect. The host MainActivity2 is used only to set the toolbar title.
 */
package com.syvarix.syvarix.ui.fragment.help

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R
import com.syvarix.syvarix.model.local.PrefHelper
import com.syvarix.syvarix.ui.activity.main.MainActivity2

/**
 * A simple [Fragment] subclass.
 * Use the [NotifySettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class NotifySettingsFragment : Fragment() {

    /**
     * Holds the layout inflated in onCreateView. Each new view creation replaces it.
     */
    private var rootView: View? = null
    companion object{
        /**
         * A fixed key returned by getTag, identical for every instance.
         */
        private const val TAG = "PREF_KEY_NOTIFYSETTINGS"
        fun getTag():String{return TAG}
        /**
         * The host is kept only in the field, not in arguments, so a recreated fragment relies on
         * onCreate to find it again.
         */
        fun newInstance(mainActivity: MainActivity2?): NotifySettingsFragment {
            val fragment = NotifySettingsFragment()
            fragment.mainActivity = mainActivity
            return fragment
        }
    }
    private var mainActivity: MainActivity2? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that the system recreates takes its host from the activity.
        if (mainActivity == null) mainActivity = activity as? MainActivity2

        arguments?.let {
            it.getString("param1")
            it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The call is skipped when the host is null.
        mainActivity?.createToolbar(R.string.prefs_fragment_notifysettnig_title, false)

        rootView = inflater.inflate(R.layout.fragment_notify_channell_info, container, false)
        // These casts throw if the layout lacks any of the three ids or if a view is not a Button,
        // so the layout must define all three as Buttons.
        val btnChannelSettingsSMS = rootView?.findViewById<View>(R.id.btnChannelSettingsSMS) as Button
        val btnChannelSettingsMessenger = rootView?.findViewById<View>(R.id.btnChannelSettingsMessenger) as Button
        val btnStatisticChannel = rootView?.findViewById<View>(R.id.btnChannelSettingsStatistic) as Button

        btnChannelSettingsSMS.setOnClickListener(object: View.OnClickListener{
            // @RequiresApi only informs lint that the body uses API 26 classes. The runtime
            // SDK_INT check below is what keeps those classes from being touched on older devices.
            @RequiresApi(Build.VERSION_CODES.O)
            override fun onClick(v: View?) {

                val smsNotifyChannelID = context?.getString(R.string.prefs_notifyChannel_id_sms)
                val smsNotifyChannelName = context?.getString(R.string.prefs_notifyChannel_name_sms)
                val smsNotifyChannelDesc = context?.getString(R.string.prefs_notifyChannel_name_sms_description)
                // The importance is read on every click, but the code passes it only when the
                // channel is new. Once the channel exists, this value has no effect on it.
                val importance = PrefHelper.getInstance().getSMSNotifyChannelImportance()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The fragment must be attached here: with a null context, the cast to the
                    // non-null NotificationManager type throws.
                    val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


                    // getNotificationChannel returns null when no channel with this id has been
                    // created. That is the only case in which the block builds one.
                    val channel = notificationManager.getNotificationChannel(smsNotifyChannelID)
                    if (channel == null) {
                        // For example, the first click creates the channel with a red light,
                        // vibration and the stored importance; a second click finds it and goes
                        // straight to the settings page.
                        val mChannel = NotificationChannel(smsNotifyChannelID, smsNotifyChannelName, importance)
                        mChannel.description = smsNotifyChannelDesc
                        mChannel.enableLights(true)
                        mChannel.lightColor = Color.RED
                        mChannel.enableVibration(true)
                        // The importance is passed to the constructor and set again, so both steps
                        // give the same value.
                        mChannel.importance = importance
                        val notificationManager =  context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(mChannel)
                    }

                    // The action and extra keys are the literal values of
                    // Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, EXTRA_APP_PACKAGE and
                    // EXTRA_CHANNEL_ID. The channel id sent is read from the same resource as the
                    // one used above.
                    val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context?.packageName)
                    intent.putExtra("android.provider.extra.CHANNEL_ID", context?.getString(R.string.prefs_notifyChannel_id_sms))
                    // The activity starts only after the creation step, so the settings page
                    // opened here finds a channel with this id.
                    this@NotifySettingsFragment.startActivity(intent)
                }
            }

        })

        // Same steps as the SMS button, but for the messenger channel and its resources.
        btnChannelSettingsMessenger.setOnClickListener(object: View.OnClickListener{
            @RequiresApi(Build.VERSION_CODES.O)
            override fun onClick(v: View?) {

                val channelID = context?.getString(R.string.prefs_notifyChannel_id_messenger)
                val channelName = context?.getString(R.string.prefs_notifyChannel_name_messenger)
                val channelDesc = context?.getString(R.string.prefs_notifyChannel_name_messenger_description)
                // This comes from a different PrefHelper getter than the SMS channel, so the two
                // channels can be created with different importance.
                val importance = PrefHelper.getInstance().getNotifyChannelImportance()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


                    val channel = notificationManager.getNotificationChannel(channelID)
                    if (channel == null) {
                        val mChannel = NotificationChannel(channelID, channelName, importance)
                        mChannel.description = channelDesc
                        mChannel.enableLights(true)
                        mChannel.lightColor = Color.RED
                        mChannel.enableVibration(true)
                        mChannel.importance = importance
                        val notificationManager =  context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(mChannel)
                    }

                    val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context?.packageName)
                    intent.putExtra("android.provider.extra.CHANNEL_ID", context?.getString(R.string.prefs_notifyChannel_id_messenger))
                    this@NotifySettingsFragment.startActivity(intent)
                }
            }

        })

        // Same steps for the channel of other notifications, with its own id, name and description
        // resources.
        btnStatisticChannel.setOnClickListener(object : View.OnClickListener{
            @RequiresApi(Build.VERSION_CODES.O)
            override fun onClick(v: View?) {

                val smsNotificationChannelID = context?.getString(R.string.prefs_notifyChannel_id_othernotification)
                val smsNotifyChannelName = context?.getString(R.string.prefs_notifyChannel_name_othernotification)
                val smsNotifyChannelDesc = context?.getString(R.string.prefs_notifyChannel_name_othernotification_description)
                // The importance for this channel comes from the delivery status getter in
                // PrefHelper.
                val importanceOtherNotifications = PrefHelper.getInstance().getNotifyDeliveryStatusChannelImportance()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


                    val channel = notificationManager.getNotificationChannel(smsNotificationChannelID)
                    if (channel == null) {
                        val mChannel = NotificationChannel(smsNotificationChannelID, smsNotifyChannelName, importanceOtherNotifications)
                        mChannel.description = smsNotifyChannelDesc
                        mChannel.enableLights(true)
                        mChannel.lightColor = Color.RED
                        mChannel.enableVibration(true)
                        mChannel.importance = importanceOtherNotifications
                        val notificationManager =  context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(mChannel)
                    }

                    val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context?.packageName)
                    intent.putExtra("android.provider.extra.CHANNEL_ID", context?.getString(R.string.prefs_notifyChannel_id_othernotification))
                    this@NotifySettingsFragment.startActivity(intent)
                }

            }

        })
        // The returned view is the one stored in rootView, on which the three listeners were just
        // set.
        return rootView
    }


    override fun onDetach() {
        super.onDetach()
    }



}
