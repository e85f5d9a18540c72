// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout fragment_recommendation,
// as View extension properties that look them up by id.
package kotlinx.android.synthetic.main.fragment_recommendation.view

import android.view.View
import com.syvarix.syvarix.R

val View.startButton: android.widget.Button get() = findViewById<android.widget.Button>(R.id.startButton)!!
val View.howToWorkVideo: android.widget.Button get() = findViewById<android.widget.Button>(R.id.howToWorkVideo)!!
val View.featuresVideo: android.widget.Button get() = findViewById<android.widget.Button>(R.id.featuresVideo)!!
