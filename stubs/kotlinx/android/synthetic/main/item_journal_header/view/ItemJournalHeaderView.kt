// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout item_journal_header,
// as View extension properties that look them up by id.
package kotlinx.android.synthetic.main.item_journal_header.view

import android.view.View
import com.syvarix.syvarix.R

val View.header: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.header)!!
val View.headerStatusText: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.headerStatusText)!!
val View.expandIcon: android.widget.ImageView get() = findViewById<android.widget.ImageView>(R.id.expandIcon)!!
val View.collapseIcon: android.widget.ImageView get() = findViewById<android.widget.ImageView>(R.id.collapseIcon)!!
