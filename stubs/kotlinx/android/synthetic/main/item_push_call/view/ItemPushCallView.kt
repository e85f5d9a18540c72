// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout item_push_call,
// as View extension properties that look them up by id.
package kotlinx.android.synthetic.main.item_push_call.view

import android.view.View
import com.syvarix.syvarix.R

val View.timeTitle: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.timeTitle)!!
val View.name: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.name)!!
val View.phoneNumber: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.phoneNumber)!!
val View.status: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.status)!!
val View.itemLayout: android.widget.LinearLayout get() = findViewById<android.widget.LinearLayout>(R.id.itemLayout)!!
val View.primaryActionButton: android.widget.Button get() = findViewById<android.widget.Button>(R.id.primaryActionButton)!!
val View.secondaryActionButton: android.widget.Button get() = findViewById<android.widget.Button>(R.id.secondaryActionButton)!!
