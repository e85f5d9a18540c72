package server

import com.syvarix.syvarix.model.remote.ApiClient
import com.syvarix.syvarix.utils.DataTransferManager
import com.syvarix.syvarix.utils.DataTransferManager.UserData
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** The copy of the user's data (all sections of the data backup) kept on the app's server. */
class ServerApi {
    /** (1, data) when the server holds the device's data; none yet is an HTTP 404 error. */
    fun downloadUserData(): Observable<Pair<Int, UserData>> =
        ApiClient.getInstance().getUserData().map { Pair(1, it) }.subscribeOn(Schedulers.io())

    /** Sends every section stored on the device, replacing the server's copy. */
    fun uploadUserData(): Observable<UserData> =
        DataTransferManager.loadUserData(true, true, true, true, true)
            .flatMap { ApiClient.getInstance().putUserData(it) }
            .subscribeOn(Schedulers.io())
}
