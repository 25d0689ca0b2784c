/*
 * Retrofit interface whose single route posts notification settings.
 */
package com.renrafen.vending.util.network.api

import com.renrafen.vending.util.network.models.UpdateNotificationRequest
import io.reactivex.Completable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The analytics part of the app service.
 */
interface AnalyticsApi {

    /**
     * The Completable completes on a 2xx reply and fails otherwise; no reply body is read.
     */
    @POST("updateNotificationSettings")
    fun updateNotificationSettings(@Body updateNotificationRequest: UpdateNotificationRequest): Completable
}
