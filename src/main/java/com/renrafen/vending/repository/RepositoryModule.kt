package com.renrafen.vending.repository

import android.content.Context
import com.renrafen.vending.manager.bluetooth.VmModeManager
import com.renrafen.vending.ui.survey.model.SurveyUtils
import com.renrafen.vending.util.HttpClientSelector
import com.renrafen.vending.util.network.RequestHelper
import com.renrafen.vending.util.network.api.SmartVendingApi
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

/**
 * What the repositories' constructors take: the app service client, the request helper, the
 * payment-mode computation with the app's texts, and the surveys' state, one for the whole app.
 */
@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {

    @Provides
    fun provideSmartVendingApi(): SmartVendingApi = HttpClientSelector.smartVendingApi

    @Provides
    fun provideRequestHelper(@ApplicationContext context: Context): RequestHelper = RequestHelper(context)

    @Provides
    fun provideVmModeManager(@ApplicationContext context: Context): VmModeManager = VmModeManager(context.resources)

    @Provides
    fun provideSurveyUtils(): SurveyUtils = SurveyUtils.INSTANCE
}
