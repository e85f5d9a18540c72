/*
 * Keeps an in-memory text log; appending adds newline-prefixed lines, reset restarts it.
 */
package com.syvarix.syvarix.utils

object AppLogBuffer {

    private var log = ""

    fun appendLog(sLog:String){
        log += "\n"+sLog
    }

    fun resetLog(){
        log = " - - - - Application Start - - - - "
    }

}
