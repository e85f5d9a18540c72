/*
 * Converts a body-less Retrofit response into an ApiResponse, always copying the HTTP code and
 * message.
 */
package com.syvarix.syvarix.ui.fragment.otherservice

import io.reactivex.functions.Function
import retrofit2.Response

object ResponseToResultMapper : Function<Response<Void>, ApiResponse> {
    override fun apply(response: Response<Void>): ApiResponse {
        val apiResponse = ApiResponse()
        apiResponse.code = response.code()
        apiResponse.message = response.message()
        // A non-2xx reply such as 404 gets one ApiError with code "404"; status "Ok" is set only
        // for 2xx.
        if (!response.isSuccessful()) {
            val apiError = ApiError()
            apiError.code = response.code().toString()
            apiError.description = response.message()
            apiResponse.errors = arrayListOf(apiError)
        } else {
            apiResponse.status = "Ok"
        }
        return apiResponse
    }

}
