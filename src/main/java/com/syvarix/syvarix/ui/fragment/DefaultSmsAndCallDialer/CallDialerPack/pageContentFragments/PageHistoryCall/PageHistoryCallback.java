package com.syvarix.syvarix.ui.fragment.DefaultSmsAndCallDialer.CallDialerPack.pageContentFragments.PageHistoryCall;

/**
 *
 * Коллбэк дли сообщений к истории звонков
 *
 */
public interface PageHistoryCallback {

    /**
     * Events from the call history page: cleared, or refresh requested.
     */
    void onClearHistory();
    void onRefresh();

}
