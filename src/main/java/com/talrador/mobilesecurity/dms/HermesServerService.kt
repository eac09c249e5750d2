package com.talrador.mobilesecurity.dms

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * This is the Retrofit interface for the server subscription API
 *
 */
interface HermesServerService {
    /**
     * POST call to subscribe the device
     * @param options Request body map
     */
    @POST("/api/user/subscribe")
    suspend fun subscribe(@Body options: Map<String, String>)


    /**
     * POST call to unsubscribe the device
     * @param options Request body map
     */
    @POST("/api/user/unsubscribe")
    suspend fun unsubscribe(@Body options: Map<String, String>): Response<Unit>


    /**
     *  POST call to send the current DMS notification count to the server
     *  @param options Request body map
     */
    @POST("/api/user/setNotificationCount")
    suspend fun setNotificationCount(@Body options: Map<String, String>)


    /**
     *  POST call to retrieve the last saved DMS Notification count
     *  @param options Request body map
     *  @return The latest saved DMS notification count
     */
     @POST("/api/user/getNotificationCount")
     suspend fun getNotificationCount(@Body options: Map<String, String>): Response<NotificationCount>
}
