// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout item_pattern_list_new,
// as View extension properties that look them up by id.
package kotlinx.android.synthetic.main.item_pattern_list_new.view

import android.view.View
import com.syvarix.syvarix.R

val View.pattern_textview: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.pattern_textview)!!
val View.switchPattern: androidx.appcompat.widget.SwitchCompat get() = findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switchPattern)!!
val View.pattern_edit_btn: android.widget.ImageButton get() = findViewById<android.widget.ImageButton>(R.id.pattern_edit_btn)!!
val View.pattern_delete_btn: android.widget.ImageButton get() = findViewById<android.widget.ImageButton>(R.id.pattern_delete_btn)!!
val View.pattern_copy_btn: android.widget.ImageButton get() = findViewById<android.widget.ImageButton>(R.id.pattern_copy_btn)!!
val View.pattern_files_added_btn: android.widget.ImageButton get() = findViewById<android.widget.ImageButton>(R.id.pattern_files_added_btn)!!
val View.pattern_vcard_added_btn: android.widget.ImageButton get() = findViewById<android.widget.ImageButton>(R.id.pattern_vcard_added_btn)!!
val View.txtv_file_name_in_item_pattern: android.widget.TextView get() = findViewById<android.widget.TextView>(R.id.txtv_file_name_in_item_pattern)!!
