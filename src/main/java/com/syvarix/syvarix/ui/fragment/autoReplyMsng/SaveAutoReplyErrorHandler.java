/*
 * RxJava error consumer that logs a fixed message under the auto-reply tag, reached through a
 * single static instance.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng;

import com.syvarix.syvarix.utils.AppLog;
import com.syvarix.syvarix.utils.TestTags;

import io.reactivex.functions.Consumer;

final class SaveAutoReplyErrorHandler<T> implements Consumer<Throwable> {
    public static final SaveAutoReplyErrorHandler instance;

    static {
        instance = new SaveAutoReplyErrorHandler();
    }

    @Override
    public final void accept(Throwable throwable) {
        AppLog.INSTANCE.getLogger().error(TestTags.Companion.getAutoReplyTag(), " - ошибка при сохранении АвтоОтвета - ");
    }
}
