/*
 * Process-wide bus that publishes named events, each a Pair of an event name from the companion
 * and a Bundle of arguments, through one PublishSubject. Each post method builds its Bundle with
 * fixed keys and emits it at once. Subscribers from observe() tell events apart by the name and
 * receive only events posted after they subscribe. The single instance is created lazily on first
 * access through any companion accessor.
 */
package com.syvarix.syvarix.model.bus

import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class EventBus {
    private var subject: PublishSubject<Pair<String, Bundle>> = PublishSubject.create()

    fun postPushCallState(state: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("state", state)
        subject.onNext(Pair(pushCallIsOffEvent, bundle))
    }

    fun observe(): Observable<Pair<String, Bundle>> = subject

    fun postNewChatMessage(isNew: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("new", isNew)
        subject.onNext(Pair(chatMessageEvent, bundle))
    }

    /**
     * Keys written are message, category, files_uric (from filesUri), files_names (from
     * sAudiName), files_separate and bNeedSendVCard, and readers must use these exact strings.
     */
    fun postSendMessage(message: String, category: Int, subCategory: Int?, filesUri: String, sAudiName : String,
                        filesSeparate : Boolean, needSendVCard : Boolean, jsonArrayMdFile : String?) {
        val bundle = Bundle()
        bundle.putString("message", message)
        bundle.putInt("category", category)
        bundle.putString("files_uric", filesUri)
        bundle.putString("files_names", sAudiName)
        bundle.putBoolean("files_separate", filesSeparate)
        bundle.putBoolean("bNeedSendVCard", needSendVCard)
        // json_array_mdfile is put only for a non-empty string, so readers must expect the key to
        // be missing for null or empty input.
        if(jsonArrayMdFile!=null && !jsonArrayMdFile.isNullOrEmpty())
        {
            bundle.putString("json_array_mdfile", jsonArrayMdFile)
        }
        // When subCategory is null the key is left out, so getInt on the receiving side yields the
        // Bundle default of 0.
        subCategory?.let {
            bundle.putInt("subCategory", it)
        }
        subject.onNext(Pair(sendMessageEvent, bundle))
    }

    fun postBillingPurchased(){
        subject.onNext(Pair(billingPurchasedEvent, Bundle()))
    }

    fun postUpdatePatternState() = subject.onNext(Pair(updatePatternEvent, Bundle()))

    /**
     * The setters are private, so these names are read-only outside the companion, and subscribers
     * compare the Pair's first element against them to pick events.
     */
    companion object {
        var updatePatternEvent = "updatePatternState"
            private set
        var sendMessageEvent = "sendMessage"
            private set
        var chatMessageEvent = "chatMessage"
            private set
        var newCallsEvent = "eventNewCalls"
            private set
        var billingPurchasedEvent = "billingPurchased"
            private set
        var pushCallIsOffEvent = "eventPushCallIsOff"
            private set

        private val instanceLazyRef: Lazy<EventBus> = lazy { InstanceHolder.instance }

        val instance: EventBus
            get() = instanceLazyRef.value

        fun instance() = instance
        // JvmName keeps this getter from clashing with the property getter that Kotlin generates
        // for instance.
        @JvmName("instanceFun") fun getInstance() = instance
        val instanceLazy: EventBus get() = instance
        @JvmName("instanceLazyFun") fun getInstanceLazy() = instance
        @JvmName("billingPurchasedEventFun") fun getBillingPurchasedEvent() = billingPurchasedEvent
    }

    private object InstanceHolder {
        val instance = EventBus()
    }
}
