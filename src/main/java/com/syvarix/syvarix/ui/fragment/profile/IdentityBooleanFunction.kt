package com.syvarix.syvarix.ui.fragment.profile

internal object IdentityBooleanFunction : io.reactivex.r.d_2<Boolean, Boolean> {
    /**
     * Returns its input unchanged; true and false both pass through.
     */
    override fun a(it: Boolean): Boolean = it

}
