// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout fragment_push_call_settings,
// as Fragment extension properties that look them up by id.
package kotlinx.android.synthetic.main.fragment_push_call_settings

import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R

val Fragment.call_push_company: android.widget.EditText get() = requireView().findViewById<android.widget.EditText>(R.id.call_push_company)!!
val Fragment.call_push_address: android.widget.EditText get() = requireView().findViewById<android.widget.EditText>(R.id.call_push_address)!!
val Fragment.call_push_email: android.widget.EditText get() = requireView().findViewById<android.widget.EditText>(R.id.call_push_email)!!
val Fragment.call_push_greeting: android.widget.EditText get() = requireView().findViewById<android.widget.EditText>(R.id.call_push_greeting)!!
val Fragment.call_push_calltolocation: android.widget.EditText get() = requireView().findViewById<android.widget.EditText>(R.id.call_push_calltolocation)!!
val Fragment.pushCallSwitch: androidx.appcompat.widget.SwitchCompat get() = requireView().findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.pushCallSwitch)!!
val Fragment.title: android.widget.TextView get() = requireView().findViewById<android.widget.TextView>(R.id.title)!!
