/*
 * Plain mutable holder for one send outcome; the text fields default to the literal "NULL", not
 * null.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

class SendResult {
    var isActive:Boolean = false

    var isSent:Boolean = false
    var isDelivered:Boolean = false


    var timestamp:Long = 0
    var code:Int = 0
    var title:String = "NULL"
    var message:String = "NULL"
    var details:String = "NULL"
    var status:String = "NULL"
}
