package services

import com.syvarix.syvarix.ui.fragment.otherservice.OtherServiceIntegration
import com.syvarix.syvarix.ui.fragment.otherservice.ServiceSettings
import io.reactivex.Observable

/** A webhook service as the data backup holds it. */
typealias OtherServerConfig = ServiceSettings

/** Stores the webhook services of a restored backup. */
class ChatStorage {
    /** Each service is stored under its id, replacing a stored one with the same id. */
    fun saveOtherServices(services: List<OtherServerConfig>): Observable<Boolean> =
        Observable.fromIterable(services)
            .concatMap { OtherServiceIntegration().saveServiceRecord(it) }
            .all { it }
            .toObservable()
}
