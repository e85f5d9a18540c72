/*
 * Shows the first-run intro screen by placing IntroFragment into the empty container layout.
 */
package com.syvarix.syvarix.ui.activity.first

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.firstrun.IntroFragment

class FirstActivity : AppCompatActivity() {
    
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_empty)
        val fragmentManager = supportFragmentManager
        // Looking up by tag first keeps a fragment restored by the FragmentManager after
        // recreation from being replaced by a second instance.
        var introFragment = fragmentManager.findFragmentByTag(IntroFragment.getTag())
        if (introFragment == null) {
            val transaction = supportFragmentManager.beginTransaction()
            introFragment = IntroFragment()
            transaction.replace(R.id.empty_container, introFragment, IntroFragment.getTag())
            transaction.commit()
        }
    }
    
}
