package com.renrafen.vending.ui.main_page.support

import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.new_support_tab.model.TutorialListModel
import com.renrafen.vending.ui.utils.Event
import com.renrafen.vending.util.network.models.ResultWrapper
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The support tab: loads the support topics from the server for the tutorial cards and keeps them
 * for the FAQ page. When they cannot be had, an alert sends the user back to the home page.
 */
@HiltViewModel
class SupportViewModel @Inject constructor(private val repository: SupportRepository) : BaseViewModel() {

    val setTutorialCards: MutableLiveData<Event<TutorialListModel>> by lazy { MutableLiveData() }
    val backToHome: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }

    private var tutorials: TutorialListModel? = null

    /** The report screens opened from this tab keep no state of their own here, so there is nothing to clear. */
    fun resetReportModel() {
    }

    suspend fun initialize() {
        when (val result = wrapApiCall { repository.getTutorialList() }) {
            is ResultWrapper.Success -> {
                val model = TutorialListModel(result.response.tutorialList?.map { TutorialListModel.TutorialModel(it.tutorialType) })
                tutorials = model
                setTutorialCards.postValue(Event(model))
            }
            is ResultWrapper.Error -> showGenericErrorAlert { backToHome.postValue(Event(Unit)) }
            else -> Unit
        }
    }

    fun returnTutorialList(): TutorialListModel? = tutorials
}
