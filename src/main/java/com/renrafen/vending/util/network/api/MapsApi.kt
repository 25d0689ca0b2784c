/*
 * Declares one Retrofit call that returns city suggestions for typed text as an RxJava Single.
 */
package com.renrafen.vending.util.network.api

import com.renrafen.vending.model.dto.GetCitiesResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Google Places autocomplete, restricted to cities.
 */
interface MapsApi {

    /**
     * The fixed types filter is part of the relative path, and Retrofit appends the two named
     * parameters, leaving out any that is null.
     */
    @GET("json?types=(cities)")
    fun getCityList(
        @Query("input") cityCondition: String?,
        @Query("sessiontoken") sessionToken: String?
    ): Single<GetCitiesResponse>
}
