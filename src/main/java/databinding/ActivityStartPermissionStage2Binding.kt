package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.syvarix.syvarix.R

/**
 * View binding of res/layout/activity_start_permission_stage2.xml, which the Android build would
 * generate; written from StartPermissionStage2Activity, its only user.
 */
class ActivityStartPermissionStage2Binding private constructor(val root: View) {
    val contactsSwitch: SwitchCompat = root.findViewById(R.id.contactsSwitch)!!
    val storageSwitch: SwitchCompat = root.findViewById(R.id.storageSwitch)!!
    val overlaySwitch: SwitchCompat = root.findViewById(R.id.overlaySwitch)!!
    val overlayHint: TextView = root.findViewById(R.id.overlayHint)!!
    val continueButton: Button = root.findViewById(R.id.continueButton)!!
    val goToStartButton: Button = root.findViewById(R.id.goToStartButton)!!

    companion object {
        fun inflate(inflater: LayoutInflater) =
                ActivityStartPermissionStage2Binding(inflater.inflate(R.layout.activity_start_permission_stage2, null, false))
    }
}
