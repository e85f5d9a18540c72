/*
 * Holds a numeric code and a text pattern, each with a default.
 */
package com.syvarix.syvarix.utils

class MessageTemplate(
     val code: Int=-4,
     val sPattern:String="404"
)
