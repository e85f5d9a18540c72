package com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments

/** Состояние пакета автоответчика.
 * @param index индекс пакета
 * @enabled указывает включен ли пакет на автоответ
 * @text текст обозначающий состояние пакета*/
class AutoReplyState(val index:Int,val enabled:Boolean,val text:String? = null)
