// Stand-in for MaterialEditText (com.rengwuxian.materialedittext): the served AAR extends the old
// android.support AppCompatEditText, which can't be had beside AndroidX here; the app only uses the EditText API.
package com.rengwuxian.materialedittext

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

open class MaterialEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs)
