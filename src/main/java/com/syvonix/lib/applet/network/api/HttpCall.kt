/*
 * Wraps a Retrofit Call so that store api methods can return HttpCall. AdapterFactory, added to a
 * Retrofit builder, builds one HttpCall for each such method. enqueue turns Retrofit's callback
 * into an ApiCallback, handing back the same HttpCall and wrapping the response in HttpResponse.
 */
package com.syvonix.lib.applet.network.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * The answer to an [HttpCall]: status, parsed body on success, raw error body otherwise.
 */
class HttpResponse<T>(private val response: Response<T>) {
    /**
     * Each property reads the wrapped response on access; body is null for a failed status and
     * errorBody is null for a successful one.
     */
    val isSuccessful: Boolean get() = response.isSuccessful
    val code: Int get() = response.code()
    val body: T? get() = response.body()
    val errorBody: ResponseBody? get() = response.errorBody()

    override fun toString(): String = "HttpResponse(code=$code, message=${response.message()})"
}

interface ApiCallback<T> {
    fun onResponse(call: HttpCall<T>, response: HttpResponse<T>)
    fun onFailure(call: HttpCall<T>, t: Throwable)
}

/**
 * A store api call, run in the background; the callback gets the outcome.
 */
class HttpCall<T>(private val call: Call<T>) {

    fun enqueue(callback: ApiCallback<T>) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // Passes this HttpCall rather than the Retrofit call, so the callback can cancel
                // through it.
                callback.onResponse(this@HttpCall, HttpResponse(response))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callback.onFailure(this@HttpCall, t)
            }
        })
    }

    fun cancel() = call.cancel()

    /**
     * Lets a retrofit interface declare HttpCall<T> as its return type.
     */
    class AdapterFactory : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            // Returning null lets Retrofit try its other adapter factories; a bare HttpCall
            // without a type argument is not handled here.
            if (getRawType(returnType) != HttpCall::class.java || returnType !is ParameterizedType) return null
            val bodyType = getParameterUpperBound(0, returnType)
            return object : CallAdapter<Any, HttpCall<Any>> {
                // For HttpCall<User> this is User, the type the converter parses the body into.
                override fun responseType(): Type = bodyType
                override fun adapt(call: Call<Any>): HttpCall<Any> = HttpCall(call)
            }
        }
    }
}
