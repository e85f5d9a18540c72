/*
 * Builds, loads and sorts multi-level auto-reply rules stored in Realm, and keeps the last loaded
 * sets in memory on one process-wide instance. Callers must run init with a Context before
 * getInstance or requireInstance, which otherwise throw. fetchAndSplitReplies watches every stored
 * rule, copies them out of Realm and refills allReplies, defaultReplies and companyReplies; the
 * getters, findReplyById and notifyCallback then read those caches. setupDefaultReplies builds a
 * sample tree of linked rules, may extend the root with a wa.me link from the profile, and saves
 * each rule through AutoReplyMsgUtils.
 */
package com.syvarix.syvarix.ui.fragment.autoReplyMsng.multilevelst3

import android.content.Context
import com.syvarix.syvarix.R
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyInstruments.AutoReplyRule2
import com.syvarix.syvarix.ui.fragment.autoReplyMsng.AutoReplyMsgUtils
import com.syvarix.syvarix.utils.AppLog
import com.syvarix.syvarix.utils.ContactVcfHelper
import com.syvarix.syvarix.utils.PrefixUtil
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.realm.Realm
import io.realm.RealmResults
import io.realm.RealmList
import java.util.concurrent.Callable

/**
 * The constructor is private, so instances come only from init through the factory. context may be
 * null; each string lookup then falls back to its literal text.
 */
class MultiReplyUtils private constructor(private var context: Context?) {
    private val TAG: String = "MultiReplyUtils"

    /**
     * Snapshot of every stored rule, filled by fetchAndSplitReplies and null until its first
     * emission. It is cleared and refilled in place, so a reference taken earlier sees the new
     * contents.
     */
    var allReplies: MutableList<AutoReplyRule2>? = null
    /**
     * Rules that have variants but no whereUsing, or that have isCompany set; notifyCallback hands
     * this list to callback.
     */
    var companyReplies: MutableList<AutoReplyRule2>? = null
    /**
     * Rules with no variants, no whereUsing and isCompany false.
     */
    var defaultReplies: MutableList<AutoReplyRule2>? = null

    /**
     * Adapter that notifyCallback pushes companyReplies into; while it is null the push does
     * nothing.
     */
    var callback: MultiLevelReplyAdapter? = null


    /**
     * Emits a pair: the first value is 1 when at least one rule uses one of the three actions
     * checked below, otherwise 0; the second value is the matching rules. The source is the
     * non-empty cached allReplies or a fresh Realm load.
     */
    fun fetchReplyCounts(): Observable<Pair<Int, List<AutoReplyRule2>>> =
        getAllRepliesObservable().map(ReplyCountMapper)

    private object ReplyCountMapper : Function<List<AutoReplyRule2>, Pair<Int, List<AutoReplyRule2>>> {
        override fun apply(mtbAllReplys: List<AutoReplyRule2>): Pair<Int, List<AutoReplyRule2>> {
            val fiveLvlReplys = mutableListOf<AutoReplyRule2>()
            for (item in mtbAllReplys) {
                // Example: for rules with actions typeAnswer, an unlisted value and typeWait, the
                // result list holds two rules.
                if (when (item.multiLevelAction) {
                        MultiReplyOptions.typeAnswer -> true
                        MultiReplyOptions.typeWait -> true
                        MultiReplyOptions.typeLimit -> true
                        else -> false
                    }) fiveLvlReplys.add(item) }

            // The first value marks presence, not size: three matches still give 1, and no matches
            // give 0 with an empty list.
            return if (fiveLvlReplys.isEmpty()) 0 to fiveLvlReplys else 1 to fiveLvlReplys
        }
    }


    /**
     * Returns a Single of one save result per built rule, ten in all. context must be non-null
     * here because the profile lookup dereferences it with !!. Nothing is built into Realm until
     * the Single is subscribed.
     */
    fun setupDefaultReplies(): Single<List<Boolean>>? {
        val replyList = ArrayList<AutoReplyRule2>()

        //        start               reply_level_1          level 0 SendConditionType = 0
        val base = AutoReplyRule2().apply {
            // sendConditionType 0 and isCompany mark this rule as the root. It is the only rule
            // here with isCompany set, so the company split keeps it whatever its variants are.
            sendConditionType = 0
            isCompany = true
            // The root answers to "99", the same incoming code that backToMenu uses.
            this.incomingText = "99"
            this.outgoingText =
                context?.getString(R.string.example_reply_magazine_hello)
                    ?: "\u0417\u0434\u0440\u0430\u0432\u0441\u0442\u0432\u0443\u0439\u0442\u0435 \u0432\u0430\u0441 \u043f\u0440\u0438\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u041c\u0430\u0433\u0430\u0437\u0438\u043d!\n\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u044e\n1) \u041a\u0430\u0442\u0430\u043b\u043e\u0433\n2) \u041e \u041d\u0430\u0441\n3) \u0417\u0430\u043a\u0430\u0437\u0430\u0442\u044c \u043e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u0437\u0432\u043e\u043d\u043e\u043a\n\n99 - \u0432\u043e\u0439\u0442\u0438 \u0432 \u043c\u0435\u043d\u044e"
            this.tagName = "magazine"
            // Gives the root an empty variant list, which the addVariant calls below fill.
            variants = RealmList()
            // Because of the safe call, the fallback text is stored only when variantLimit is
            // already non-null after construction.
            variantLimit?.textIfVariantNotCorrectLimit = context?.getString(R.string.reply_navigation_action_you_exit_from_menu)
                ?: "\u0412\u044b \u0432\u044b\u0448\u043b\u0438 \u0438\u0437 \u043c\u0435\u043d\u044e."
        }

        //                           reply_level_2_info
        val info = AutoReplyRule2().apply {
            this.incomingText = "2"
            this.outgoingText = context?.getString(R.string.example_reply_magazine_info)
                ?: "\u041d\u0430\u0448 \u043c\u0430\u0433\u0430\u0437\u0438\u043d \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u0441 2015 \u0433\u043e\u0434\u0430. \u0411\u043e\u043b\u0435\u0435 \u043c\u0438\u043b\u043b\u0438\u043e\u043d\u0430 \u043b\u044e\u0434\u0435\u0439 \u043f\u043e\u043b\u044c\u0437\u0443\u044e\u0442\u0441\u044f \u043d\u0430\u0448\u0435\u0439 \u043f\u0440\u043e\u0434\u0443\u043a\u0446\u0438\u0435\u0439 \u0438 \u0443\u0441\u043b\u0443\u0433\u0430\u043c\u0438. \u041e\u0431\u0440\u0430\u0449\u0430\u044f\u0441\u044c \u043a \u043d\u0430\u043c, \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u0431\u044b\u0442\u044c \u0443\u0432\u0435\u0440\u0435\u043d\u044b \u0447\u0442\u043e \u0432\u0430\u043c \u043e\u043a\u0430\u0436\u0443\u0442 \u0441\u0430\u043c\u0443\u044e \u0432\u044b\u0441\u043e\u043a\u043e\u043a\u0432\u0430\u043b\u0438\u0444\u0438\u0446\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0435 \u0443\u0441\u043b\u0443\u0433\u0438.\n99) \u0412 \u043c\u0435\u043d\u044e"
            this.workOnlyInCompany = true
        }

        //                             reply_level_2_callback
        val callback = AutoReplyRule2().apply {
            this.incomingText = "3"
            this.outgoingText = context?.getString(R.string.example_reply_magazine_callback)
                ?: "\u0421\u043f\u0430\u0441\u0438\u0431\u043e \u0437\u0430 \u0437\u0430\u043a\u0430\u0437 \u043e\u0431\u0440\u0430\u0442\u043d\u043e\u0433\u043e \u0437\u0432\u043e\u043d\u043a\u0430! \u041c\u044b \u0441\u0432\u044f\u0436\u0435\u043c\u0441\u044f \u0441 \u0432\u0430\u043c\u0438 \u0432 \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0435\u0435 \u0432\u0440\u0435\u043c\u044f!\n99) \u0412 \u043c\u0435\u043d\u044e"
            this.callbackAction = true
            this.workOnlyInCompany = true

        }
        // Linking pattern used at every level: the child stores the parent's uuid with addReplyId,
        // and the parent maps the typed key to the child's uuid with addVariant.
        info.addReplyId(base.uuid)
        callback.addReplyId(base.uuid)
        base.addVariant("2", info.uuid)
        base.addVariant("3", callback.uuid)


        //                               back _nav_go_back
        val back = AutoReplyRule2().apply {
            // The "00" rule is shared by catalog and electronics, so it ends up holding both of
            // their uuids as reply ids.
            this.incomingText = "00"
            this.outgoingText = context?.getString(R.string.nav_only_back)
                ?: "\u041d\u0430\u0437\u0430\u0434"
            this.workOnlyInCompany = true
            // navigationActionType 1 here and 2 on backToMenu are the only values that separate
            // the two navigation rules.
            this.navigationActionType = 1
        }

        //                            back _nav_back_to_menu
        val backToMenu = AutoReplyRule2().apply {
            this.incomingText = "99"
            this.outgoingText = context?.getString(R.string.reply_navigation_back_to_menu)
                ?: "\u041d\u0430\u0437\u0430\u0434 \u0432 \u043c\u0435\u043d\u044e"
            this.workOnlyInCompany = true
            this.navigationActionType = 2
        }

        //                       reply_level_2_catalog          level 1
        val catalog = AutoReplyRule2().apply {
            variants = RealmList()
            this.incomingText = "1"
            this.outgoingText = context?.getString(R.string.example_reply_magazine_catalog)
                ?: "\u041a\u0430\u0442\u043e\u043b\u043e\u0433.\n\u0414\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0441\u043f\u0438\u0441\u043a\u0430 \u0442\u043e\u0432\u0430\u0440\u043e\u0432 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u044e:\n1) \u041f\u0440\u043e\u0434\u0443\u043a\u0442\u044b\n2) \u0422\u0435\u0445\u043d\u0438\u043a\u0430\n00) \u041d\u0430\u0437\u0430\u0434\n99) \u0412 \u043c\u0435\u043d\u044e"
            this.workOnlyInCompany = true
            addReplyId(base.uuid)
            variantLimit?.textIfVariantNotCorrectLimit = context?.getString(
                R.string.reply_navigation_action_you_exit_from_menu)
                ?: "\u0412\u044b \u0432\u044b\u0448\u043b\u0438 \u0438\u0437 \u043c\u0435\u043d\u044e."
        }
        //     reply_level_3_catalog_childCatalog_production          level 2
        val production = AutoReplyRule2().apply {
            this.incomingText = "1"
            this.outgoingText = context?.getString(R.string.example_reply_magazine_production)
                ?: "\u041e\u0436\u0438\u0434\u0430\u044e\u0442\u0441\u044f \u043f\u043e\u0441\u0442\u0430\u0432\u043a\u0438 \u0442\u0430\u043a\u043e\u0439 \u043f\u0440\u043e\u0434\u0443\u043a\u0446\u0438\u0438 \u043a\u0430\u043a:\n1)\u041c\u043e\u043b\u043e\u0447\u043d\u0430\u044f \u043f\u0440\u043e\u0434\u0443\u043a\u0446\u0438\u044f\n2)\u0425\u043b\u0435\u0431\u043e\u0431\u0443\u043b\u043e\u0447\u043d\u0430\u044f \u043f\u0440\u043e\u0434\u0443\u043a\u0446\u0438\u044f\n99) \u0412 \u043c\u0435\u043d\u044e"
            this.workOnlyInCompany = true
        }

        // The keys come from the navigation rules' own incomingText, so catalog answers "00" and
        // "99" with them. The elvis operator turns a null key into an empty string.
        catalog.addVariant(back.incomingText ?: "", back.uuid)
        catalog.addVariant(backToMenu.incomingText ?: "", backToMenu.uuid)
        back.addReplyId(catalog.uuid)
        backToMenu.addReplyId(catalog.uuid)



        // The root now maps "1", "2" and "3" to catalog, info and callback. Once production and
        // electronics are added, catalog holds four variants: "00", "99", "1" and "2".
        base.addVariant("1", catalog.uuid)
        production.addReplyId(catalog.uuid)
        catalog.addVariant("1", production.uuid)


        //          reply_level_3_electronics        level 2  childCatalog
        val electronics = AutoReplyRule2().apply {
            variants = RealmList()
            this.workOnlyInCompany = true
            incomingText = "2"
            this.outgoingText = context?.getString(R.string.example_reply_magazine_electronics)
                ?: "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0442\u0438\u043f \u0422\u0435\u0445\u043d\u0438\u043a\u0438:\n1)\u0421\u043c\u0430\u0440\u0442\u0444\u043e\u043d\u044b\n2)\u0422\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440\u044b\n00) \u041d\u0430\u0437\u0430\u0434\n99) \u0412 \u043c\u0435\u043d\u044e"
            variantLimit?.textIfVariantNotCorrectLimit = context?.getString(
                R.string.reply_navigation_action_you_exit_from_menu)
                ?: "\u0412\u044b \u0432\u044b\u0448\u043b\u0438 \u0438\u0437 \u043c\u0435\u043d\u044e."

        }
        // electronics sits under catalog key "2" and gets the same two navigation keys. As a
        // result, back and backToMenu each carry two parent ids: catalog and electronics.
        electronics.addReplyId(catalog.uuid)
        catalog.addVariant("2", electronics.uuid)
        electronics.addVariant(back.incomingText ?: "", back.uuid)
        electronics.addVariant(backToMenu.incomingText ?: "", backToMenu.uuid)
        back.addReplyId(electronics.uuid)
        backToMenu.addReplyId(electronics.uuid)
        //              reply_level_4_smartPhone        level 3  electronics
        val smartPhone = AutoReplyRule2().apply {
            variants = RealmList()
            this.incomingText = "1"
            this.workOnlyInCompany = true
            this.outgoingText =
                context?.getString(R.string.example_reply_magazine_electronics_smartphone)
                    ?: "\u0421\u043c\u0430\u0440\u0442\u0444\u043e\u043d\u044b \u043f\u043e \u0441\u0430\u043c\u044b\u043c \u0432\u043a\u0443\u0441\u043d\u044b\u043c \u0446\u0435\u043d\u0430\u043c!\n99) \u0412 \u043c\u0435\u043d\u044e"
        }
        smartPhone.addReplyId(electronics.uuid)
        electronics.addVariant("1", smartPhone.uuid)
        //                reply_level_4_tv       level 3  electronics
        val tv = AutoReplyRule2().apply {
            variants = RealmList()
            this.workOnlyInCompany = true
            this.incomingText = "2"
            this.outgoingText = context?.getString(R.string.example_reply_magazine_electronics_tv)
                ?: "\u0421\u043a\u043e\u0440\u043e \u0432 \u043d\u0430\u0448\u0435\u043c \u043c\u0430\u0433\u0430\u0437\u0438\u043d\u0435 \u043c\u043e\u0436\u043d\u043e \u0431\u0443\u0434\u0435\u0442 \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u0442\u0435\u043b\u0435\u0432\u0438\u0437\u043e\u0440.\n99) \u0412 \u043c\u0435\u043d\u044e"
        }
        tv.addReplyId(electronics.uuid)
        electronics.addVariant("2", tv.uuid)

        // Ten rules are collected, and each is passed to saveReply once per profile emission.
        replyList.add(base)
        replyList.add(info)
        replyList.add(callback)
        replyList.add(electronics)
        replyList.add(catalog)
        replyList.add(production)
        replyList.add(smartPhone)
        replyList.add(tv)
        replyList.add(back)
        replyList.add(backToMenu)


        //                  KLICK ON WHATSUP
        // a profile with a WhatsApp number adds a wa.me link to the start reply
        val lastTouchPhoneNum = ContactVcfHelper(context!!).getProfileObservable().map { p ->
            if (!p.whatsapp.isNullOrEmpty()) {
                // Example: when whatsapp is set, the root text gets clickText, a newline, and then
                // wa.me/ followed by the normalized number with every plus removed and ?text=99.
                // The change runs inside map, so it happens only on subscription and before the
                // rules are flattened and saved.
                val clickText = context?.getString(R.string.example_reply_magazine_hello_click)
                    ?: "\n\u0438\u043b\u0438 \u043f\u043e \u043a\u043b\u0438\u043a\u0443:"
                base.outgoingText += clickText +
                        "\n" + "wa.me/${PrefixUtil.instanceLazy.normalizeNumber(p.whatsapp ?: "")?.replace("+", "")}?text=99"
                // Maps "99" back to the root itself, so the prefilled text 99 in the link selects
                // the root.
                base.addVariant("99", base.uuid)
            }
            // The same list object is emitted whether or not the profile has a number.
            replyList
        }


        // Each profile emission becomes one item per rule, and each rule becomes saveReply's
        // Observable of Boolean. toList gathers every Boolean into a single list once all saves
        // complete. Each further profile emission repeats the text append and the saves.
        return lastTouchPhoneNum.flatMap(ReplyListToObservable).flatMap(ReplySaver).toList()
    }

    /**
     * Turns the built list into a stream of single rules.
     */
    private object ReplyListToObservable : Function<ArrayList<AutoReplyRule2>, Observable<AutoReplyRule2>> {
        override fun apply(it: ArrayList<AutoReplyRule2>): Observable<AutoReplyRule2> {
            return Observable.fromIterable(it)
        }
    }

    /**
     * Hands one rule to AutoReplyMsgUtils. Because flatMap merges the inner streams, the results
     * arrive in whatever order the saves emit.
     */
    private object ReplySaver : Function<AutoReplyRule2, Observable<Boolean>> {
        override fun apply(t: AutoReplyRule2): Observable<Boolean> {
            return AutoReplyMsgUtils.getInstance().saveReply(t)
        }
    }

    /**
     * Null and empty both give a new empty list. A non-empty cache is returned as the same list,
     * not a copy.
     */
    fun getAllRepliesNonNull(): List<AutoReplyRule2> = allReplies?.takeIf { it.isNotEmpty() } ?: mutableListOf()

    /**
     * The cache is used only when allReplies is non-empty; null or empty goes to Realm. The Realm
     * path does not fill allReplies.
     */
    fun getAllRepliesObservable(): Observable<List<AutoReplyRule2>> =
        allReplies?.takeIf { it.isNotEmpty() }?.let { Observable.just(it) } ?: loadRepliesFromRealm()

    private fun loadRepliesFromRealm(): Observable<List<AutoReplyRule2>> {
        // Observable.using opens a Realm with RealmOpener, builds the stream with
        // RealmResultLoader, and closes that Realm with RealmCloser when the stream ends or is
        // disposed.
        return Observable.using(RealmOpener, RealmResultLoader, RealmCloser)
    }

    private object RealmOpener : Callable<Realm> {
        override fun call(): Realm = Realm.getDefaultInstance()
    }

    private object RealmResultLoader : Function<Realm, Observable<List<AutoReplyRule2>>> {
        override fun apply(it: Realm): Observable<List<AutoReplyRule2>> {
            // copyFromRealm detaches the objects, so they stay readable after use closes the
            // instance. A null or empty query result becomes an empty mutable list.
            val mtbCardsToShow = Realm.getDefaultInstance().use { realm ->
                realm.where(AutoReplyRule2::class.java).findAll()?.let(realm::copyFromRealm)?.takeIf { !it.isEmpty() }
            }?.takeUnless { it.isEmpty() } ?: mutableListOf()
            // Emits exactly one list and completes, so later database changes are not seen, unlike
            // in fetchAndSplitReplies.
            return Observable.just(mtbCardsToShow)
        }
    }

    private object RealmCloser : Consumer<Realm> {
        override fun accept(t: Realm) {
            t.close()
        }
    }

    /**
     * The Realm stays open as long as the subscription lives, because asFlowable emits again
     * whenever the stored rules change. Each emission rebuilds all three caches and then emits
     * defaultReplies.
     */
    fun fetchAndSplitReplies(): Observable<List<AutoReplyRule2>> {
        return Observable.using(
            RealmProvider,
            { realm ->
                realm.where(AutoReplyRule2::class.java).findAll().asFlowable()
                    .map(RealmResultCopier(realm))
                    .map { mtbReplys ->
                        AppLog.logger.e(TAG, " - fGetListAllReplyObs - ")

                        // Clearing keeps the same list instance, so holders of allReplies see the
                        // new contents; the run branch creates the list on the first emission.
                        allReplies?.clear() ?: run { allReplies = mutableListOf() }
                        allReplies?.addAll(mtbReplys.toMutableList())

                        val mutableListOfCompany = mtbReplys.toMutableList()

                        defaultReplies?.clear() ?: run { defaultReplies = mutableListOf() }
                        // replies without variants and whereUsing that do not belong to the company
                        val mutaListOfDefault: MutableList<AutoReplyRule2> = mutableListOf()
                        for (item in mtbReplys) {
                            val emptyVariant = item.variants.isNullOrEmpty()
                            val emptySwhereUsing = item.whereUsing.isNullOrEmpty()
                            val notcompany = !item.isCompany
                            // Example: a rule with no variants, no whereUsing and isCompany false
                            // lands here. Adding one variant or setting isCompany moves it out.
                            if (emptyVariant && emptySwhereUsing && notcompany) {
                                mutaListOfDefault.add(item)
                            }
                        }
                        defaultReplies?.addAll(mutaListOfDefault.toMutableList())

                        // replies with variants but without whereUsing, or company replies
                        val listOfReplyV2 = mutableListOf<AutoReplyRule2>()
                        for (item in mtbReplys) {
                            val variantsWithoutWhereUsing = (!item.variants.isNullOrEmpty() && item.whereUsing.isNullOrEmpty())
                            // Examples: variants with empty whereUsing go to the company list;
                            // isCompany true goes there whatever else is set. Variants with
                            // whereUsing set and isCompany false land in neither list.
                            val showInCompany = ((variantsWithoutWhereUsing) || (item.isCompany))
                            if (showInCompany) {
                                listOfReplyV2.add(item)
                            }
                        }

                        companyReplies?.clear() ?: run { companyReplies = mutableListOf() }
                        companyReplies?.addAll(listOfReplyV2)

                        // The emitted value is the shared defaultReplies list itself, so the next
                        // emission clears and refills a list that a subscriber already received.
                        defaultReplies

                    }
                    .toObservable()
            },
            RealmSessionCloser
        )
    }

    /**
     * Wraps whatever companyReplies holds at call time without starting a load, so it shows the
     * result of the last fetchAndSplitReplies emission.
     */
    private fun wrapCompanyReplies(): Observable<List<AutoReplyRule2>> = Observable.just(companyReplies)
    fun getCompanyRepliesObservable(): Observable<List<AutoReplyRule2>> = wrapCompanyReplies()

    fun notifyCallback() {
        callback?.replaceData(companyReplies)
    }

    private object RealmProvider : Callable<Realm> {
        override fun call(): Realm = Realm.getDefaultInstance()
    }

    /**
     * Detached copies keep the cached lists usable after RealmSessionCloser closes the Realm.
     */
    private class RealmResultCopier(private val realm: Realm) : Function<RealmResults<AutoReplyRule2>, List<AutoReplyRule2>> {
        override fun apply(mtbResultList: RealmResults<AutoReplyRule2>): List<AutoReplyRule2> = realm.copyFromRealm(mtbResultList)
    }

    private object RealmSessionCloser : Consumer<Realm> {
        override fun accept(t: Realm) {
            t.close()
        }
    }


    /**
     * Linear search over the cached allReplies. It returns null when no uuid matches or the cache
     * is empty, and it never queries Realm.
     */
    fun findReplyById(idReply: String) = getAllRepliesNonNull().firstOrNull { it.uuid == idReply }


    companion object {
        /**
         * The shared instance. Each init call replaces it, so older references keep their own
         * caches.
         */
        private var instance: MultiReplyUtils? = null

        fun getInstance(): MultiReplyUtils = requireInstance()

        /**
         * Throws IllegalAccessException until init has run; getInstance does the same because it
         * delegates here.
         */
        fun requireInstance(): MultiReplyUtils {
            return if (instance != null) {
                instance!!
            } else throw IllegalAccessException("Need onCreate()")
        }

        fun init(context: Context) {
            // Every call builds a new instance with empty caches and no callback.
            instance = MultiReplyUtilsFactory.create(context)
        }

    }

    private object MultiReplyUtilsFactory {
        fun create(context: Context): MultiReplyUtils {
            return MultiReplyUtils(context)
        }
    }
}
