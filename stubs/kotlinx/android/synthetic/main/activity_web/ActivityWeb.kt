// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout activity_web,
// as Activity extension properties that look them up by id.
package kotlinx.android.synthetic.main.activity_web

import android.app.Activity
import com.syvarix.syvarix.R

val Activity.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!
val Activity.progressBar: android.widget.ProgressBar get() = findViewById<android.widget.ProgressBar>(R.id.progressBar)!!
val Activity.webView: android.webkit.WebView get() = findViewById<android.webkit.WebView>(R.id.webView)!!
