package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

/** Состояние пакета автоответчика.
 * @param index индекс пакета
 * @enabled указывает включен ли пакет на автоответ
 * @text текст обозначающий состояние пакета*/
class AutoReplyState(val index:Int = 0,val enabled:Boolean = false,val text:String? = null) {
    // a generated set of rules: the uuids saved, by kind, and how the save went (selectedIndex)
    val titles = mutableListOf<String>()
    val texts = mutableListOf<String>()
    var selectedIndex: Int = 0
    val status: Int get() = selectedIndex
}
