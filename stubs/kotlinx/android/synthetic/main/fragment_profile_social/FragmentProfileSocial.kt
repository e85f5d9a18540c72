// Stand-in for kotlinx.android.synthetic (Kotlin Android Extensions): the views of layout fragment_profile_social,
// as Fragment extension properties that look them up by id.
package kotlinx.android.synthetic.main.fragment_profile_social

import androidx.fragment.app.Fragment
import com.syvarix.syvarix.R

val Fragment.profile_social_vk: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_vk)!!
val Fragment.profile_social_facebook: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_facebook)!!
val Fragment.profile_social_twitter: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_twitter)!!
val Fragment.profile_social_instagram: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_instagram)!!
val Fragment.profile_social_telegram: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_telegram)!!
val Fragment.profile_social_skype: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_skype)!!
val Fragment.profile_social_email: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_email)!!
val Fragment.profile_social_odnoklassniki: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_odnoklassniki)!!
val Fragment.profile_social_youtube: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_youtube)!!
val Fragment.profile_social_appstore: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_appstore)!!
val Fragment.profile_social_googleplay: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_googleplay)!!
val Fragment.profile_social_location: com.rengwuxian.materialedittext.MaterialEditText get() = requireView().findViewById<com.rengwuxian.materialedittext.MaterialEditText>(R.id.profile_social_location)!!
val Fragment.btn_save: android.widget.Button get() = requireView().findViewById<android.widget.Button>(R.id.btn_save)!!
