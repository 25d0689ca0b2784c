package com.renrafen.vending.ui.ecommerce_hq.ecommerce_delivery_info

import androidx.lifecycle.MutableLiveData
import com.renrafen.vending.ui.base.BaseViewModel
import com.renrafen.vending.ui.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The delivery step of online ordering: the address entered, and where the step leads: on to the
 * checkout, or back to a checkout that opened it to change the address (hasCheckout). Leaving the
 * step with no checkout to go back to closes the flow.
 */
@HiltViewModel
class EcommerceDeliveryInfoViewModel @Inject constructor() : BaseViewModel() {

    val navigateToCheckout: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }
    val closeNavigation: MutableLiveData<Event<Unit>> by lazy { MutableLiveData() }

    /** Set by a checkout that opens this step; the first commit has no checkout screen. */
    var hasCheckout = false

    /** True while the step is shown. */
    var hasDelivery = false
        private set

    private var deliveryMode: EcommerceDeliveryMode? = null

    fun getDeliveryMode() = deliveryMode

    fun setHasDelivery(hasDelivery: Boolean) {
        this.hasDelivery = hasDelivery
        // Set at once: the caller pops this step next, which stops its observers.
        if (!hasDelivery && !hasCheckout) closeNavigation.value = Event(Unit)
    }

    suspend fun setAddress(firstname: String, surname: String, address: String, cap: String, city: String, country: String) {
        deliveryMode = EcommerceDeliveryMode(listOf(EcommerceDeliveryPoint(firstname, surname, address, cap, city, country)))
        navigateToCheckout.value = Event(Unit)
    }

    fun resetModel() {
        deliveryMode = null
        hasCheckout = false
        hasDelivery = false
    }
}

data class EcommerceDeliveryMode(val deliveryPoints: List<EcommerceDeliveryPoint>?)

data class EcommerceDeliveryPoint(
    val deliveryPointFirstname: String?,
    val deliveryPointSurname: String?,
    val deliveryPointAddress: String?,
    val deliveryPointCap: String?,
    val deliveryPointCity: String?,
    val deliveryPointCountry: String?,
    val deliveryPointPhoneNumber: String? = null,
)
