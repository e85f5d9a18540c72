// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout fragment_push_call_settings,
// as View extension properties that look them up by id.
package kotlinx.android.synthetic.main.fragment_push_call_settings.view

import android.view.View
import com.syvarix.syvarix.R

val View.url: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.url)!!
val View.lawText: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.lawText)!!
val View.title: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.title)!!
val View.pushCallSwitch: androidx.appcompat.widget.SwitchCompat get() = findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.pushCallSwitch)!!
val View.saveButton: android.widget.Button get() = findViewById<android.widget.Button>(R.id.saveButton)!!
val View.progressBar: android.widget.ProgressBar get() = findViewById<android.widget.ProgressBar>(R.id.progressBar)!!
