/*
 * Handles a checkbox token by posting a loading event, then launching a coroutine scoped to this
 * view model's lifetime.
 */
package gardevex

import androidx.lifecycle.viewModelScope
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Event
import kotlinx.coroutines.launch

class RecaptchaChallangeViewModel : BaseViewModel() {
    fun completeChallenge(checkboxToken: String) {
        showLoading.postValue(Event(true))
        viewModelScope.launch {

        }
    }
}
