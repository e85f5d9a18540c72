// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout item_contact_card_list,
// as View extension properties that look them up by id.
package kotlinx.android.synthetic.main.item_contact_card_list.view

import android.view.View
import com.syvarix.syvarix.R

val View.title: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.title)!!
val View.phone: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.phone)!!
val View.time: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.time)!!
val View.reasonText: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.reasonText)!!
val View.errorView: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.errorView)!!
val View.card: androidx.cardview.widget.CardView get() = findViewById<androidx.cardview.widget.CardView>(R.id.card)!!
val View.directionIcon: android.widget.ImageView get() = findViewById<android.widget.ImageView>(R.id.directionIcon)!!
