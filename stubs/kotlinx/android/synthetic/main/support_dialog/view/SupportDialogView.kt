// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout support_dialog,
// as View extension properties that look them up by id.
package kotlinx.android.synthetic.main.support_dialog.view

import android.view.View
import com.syvarix.syvarix.R

val View.btnCallTelegram: androidx.appcompat.widget.AppCompatButton get() = findViewById<androidx.appcompat.widget.AppCompatButton>(R.id.btnCallTelegram)!!
val View.imgWhatsAppSupport: android.widget.ImageView get() = findViewById<android.widget.ImageView>(R.id.imgWhatsAppSupport)!!
val View.rlWhatsAppSupport: android.widget.RelativeLayout get() = findViewById<android.widget.RelativeLayout>(R.id.rlWhatsAppSupport)!!
val View.rlEmailSupport: android.widget.RelativeLayout get() = findViewById<android.widget.RelativeLayout>(R.id.rlEmailSupport)!!
val View.btnCancel: android.widget.Button get() = findViewById<android.widget.Button>(R.id.btnCancel)!!
