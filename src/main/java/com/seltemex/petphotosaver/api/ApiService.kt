/*
 * Builds the client for the app's backend: a Retrofit interface whose calls turn request models
 * into JSON with Gson and parse the JSON replies, plus a factory that joins OkHttp, the Rx call
 * adapter and the converter. Sign-in, sign-up, social login, user update, logout and push-device
 * registration each post a request model and return a Single that sends nothing until subscribed.
 * Email registration is a plain GET to a URL the caller supplies. Callers get an instance from
 * create() before issuing any call.
 */
package com.seltemex.petphotosaver.api

import com.seltemex.petphotosaver.api.model.AddOneSignalDeviceRequest
import com.seltemex.petphotosaver.api.model.LogoutUserRequest
import com.seltemex.petphotosaver.api.model.OneSignalDeviceResponse
import com.seltemex.petphotosaver.api.model.SignInUserRequest
import com.seltemex.petphotosaver.api.model.SignUpUserRequest
import com.seltemex.petphotosaver.api.model.SocialLoginRequest
import com.seltemex.petphotosaver.api.model.UpdateUserRequest
import com.seltemex.petphotosaver.api.model.UserResponse

import io.reactivex.Single

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

// All POST calls go to the base URL; the server picks the operation from the request's "action" field.
interface ApiService {
    @POST("./")
    fun addOneSignalDevice(@Body body: AddOneSignalDeviceRequest): Single<OneSignalDeviceResponse>

    @POST("./")
    fun signIn(@Body body: SignInUserRequest): Single<UserResponse>

    @POST("./")
    fun signUp(@Body body: SignUpUserRequest): Single<UserResponse>


    @POST("./")
    fun socialLogin(@Body body: SocialLoginRequest): Single<UserResponse>

    @POST("./")
    fun updateUser(@Body body: UpdateUserRequest): Single<UserResponse>

    @POST("./")
    fun logoutUser(@Body body: LogoutUserRequest): Single<GenericResponse>

    @GET
    fun registerEmailWithKlaviyo(
        @Url url: String,
        @Query("email") email: String,
        @Query("fname") firstname: String,
        @Query("lname") lastname: String
    ): Call<Void>


    companion object {
        // Each call builds a new OkHttpClient and Retrofit instance, so services created
        // separately share no connection state.
        fun create(): ApiService {
            val interceptor = HttpLoggingInterceptor()
            // BASIC logs only the request and response lines (method, URL, status, size), not
            // headers or the JSON bodies.
            interceptor.level = HttpLoggingInterceptor.Level.BASIC
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(200, TimeUnit.SECONDS)
                .readTimeout(200, TimeUnit.SECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                // The setting "petphotosaver.api.url" (a system property) points runs and tests at another server.
                .baseUrl(System.getProperty("petphotosaver.api.url", "https://api.example/v1/"))
                .build()

            return retrofit.create(ApiService::class.java)
        }
    }

}
