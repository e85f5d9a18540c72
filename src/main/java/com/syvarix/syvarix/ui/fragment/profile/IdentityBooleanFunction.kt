/*
 * Returns each Boolean unchanged, as a pass-through RxJava map step.
 */
package com.syvarix.syvarix.ui.fragment.profile

import io.reactivex.functions.Function

internal object IdentityBooleanFunction : Function<Boolean, Boolean> {
    override fun apply(it: Boolean): Boolean = it

}
