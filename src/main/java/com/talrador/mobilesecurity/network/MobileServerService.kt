/*
 * Declares the mobile server's HTTP endpoints for Retrofit. Every call is a GET whose query string
 * comes from the options map, and each returns the raw response body as an Observable<String>.
 * That works with the scalars converter and RxJava2 adapter installed by
 * NetworkClient.getRetrofit, whose base URL the paths resolve against.
 */
package com.talrador.mobilesecurity.network

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.QueryMap

interface MobileServerService {
    @GET("check_license.php")
    fun checkLicense(@QueryMap options: Map<String, String>): Observable<String>

    @GET("get_config.php")
    fun getConfig(@QueryMap options: Map<String, String>): Observable<String>

    @GET("register.php")
    fun register(@QueryMap options: Map<String, String>): Observable<String>

    @GET("set_config.php")
    fun setConfig(@QueryMap options: Map<String, String>): Observable<String>

    @GET("subscribe.php")
    fun subscribe(@QueryMap options: Map<String, String>): Observable<String>

    @GET("unregister.php")
    fun unregister(@QueryMap options: Map<String, String>): Observable<String>

    @GET("update")
    fun updateCheck(@QueryMap options: Map<String, String>): Observable<String>

    @GET("update_hwid.php")
    fun updateHwId(@QueryMap options: Map<String, String>): Observable<String>
}
