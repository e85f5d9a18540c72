// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout fragment_first_run,
// as View extension properties that look them up by id.
package kotlinx.android.synthetic.main.fragment_first_run.view

import android.view.View
import com.syvarix.syvarix.R

val View.nextButton: android.widget.Button get() = findViewById<android.widget.Button>(R.id.nextButton)!!
val View.countryButton: android.widget.Button get() = findViewById<android.widget.Button>(R.id.countryButton)!!
