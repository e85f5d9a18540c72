// Stand-in for the BottomDialog library (me.shaohui.bottomdialog, not served on Maven Central): a DialogFragment
// shown at the bottom of the screen, whose subclass names its layout and binds its views.
package me.shaohui.bottomdialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

abstract class BaseBottomDialog : DialogFragment() {

    abstract fun getLayoutRes(): Int

    abstract fun bindView(v: View?)

    open fun getDimAmount(): Float = 0.2f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutRes(), container, false)
        bindView(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.setDimAmount(getDimAmount())
        }
    }

    fun show(fm: FragmentManager) {
        show(fm, javaClass.simpleName)
    }
}
