/*
 * Zero-argument function that returns the PatternUtil instance kept in PatternUtil.Holder.
 */
package com.syvarix.syvarix.utils

object PatternUtilInstanceProvider : () -> PatternUtil {

    override fun invoke(): PatternUtil {
        return PatternUtil.Holder.instance
    }
}
