/*
 * Turns any Throwable into a failed ApiResponse so the error becomes a normal result value. Only
 * the throwable's message is logged and then dropped; every result carries status "Error" and one
 * ApiError with code "444".
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import com.syvarix.syvarix.utils.AppLog
import io.reactivex.functions.Function

object ErrorToResultMapper : Function<Throwable, ApiResponse> {
    override fun apply(it: Throwable): ApiResponse {
        AppLog.info(AddNewOtherServiceFragment.tag, " - onErrorReturn  = " + it.message + "  - ")

        val apiResponse = ApiResponse()
        apiResponse.status = "Error"
        val apiError = ApiError()
        apiError.code = "444"
        apiError.description = "Custom unknown error"
        apiResponse.errors = arrayListOf(apiError)

        AppLog.info(AddNewOtherServiceFragment.tag, " - Кастом ошибка - ")
        return apiResponse
    }
}
