/*
 * Shared RxJava error consumer that logs a VCF creation failure exactly as VcfErrorLogger does,
 * with the same tag and message text, through a single static instance.
 */
package com.syvarix.syvarix.ui.fragment.journal;

import com.syvarix.syvarix.utils.AppLog;

import io.reactivex.functions.Consumer;

final class VcfErrorLoggerAlt<T> implements Consumer<Throwable> {
    public static final VcfErrorLoggerAlt instance = new VcfErrorLoggerAlt();

    @Override
    public final void accept(Throwable it) {
        AppLog.INSTANCE.getLogger().error(JournalFragment.Extra.getLogTag(), " - ERROR Создание  VCF файла error.msg = " + it.getMessage() + " - ");
    }
}
