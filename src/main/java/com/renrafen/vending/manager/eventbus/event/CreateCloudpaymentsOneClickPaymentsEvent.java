/*
 * Wraps one CloudpaymentsOneClickPaymentsResponse in a final public field that the constructor
 * sets. The event adds nothing to the response and does not check it for null.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.util.network.models.CloudpaymentsOneClickPaymentsResponse;

public class CreateCloudpaymentsOneClickPaymentsEvent {
    public final CloudpaymentsOneClickPaymentsResponse cloudpaymentsOneClickPaymentsResponse;

    public CreateCloudpaymentsOneClickPaymentsEvent(CloudpaymentsOneClickPaymentsResponse cloudpaymentsOneClickPaymentsResponse) {
        this.cloudpaymentsOneClickPaymentsResponse = cloudpaymentsOneClickPaymentsResponse;
    }
}
