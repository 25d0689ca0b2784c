/*
 * Pairs the failed Volley request message with the notification id it concerned, both final. The
 * id is a boxed Integer, so unlike a primitive int it can be null.
 */
package com.renrafen.vending.manager.eventbus.event;

import com.renrafen.vending.manager.network.http.messages.VolleyRequestFailed;

/** The server refused the status sent for a notification. */
public class SendStatusIdHttpError {
    public final VolleyRequestFailed volleyRequestFailed;
    public final Integer notificationId;

    public SendStatusIdHttpError(VolleyRequestFailed volleyRequestFailed, Integer notificationId) {
        this.volleyRequestFailed = volleyRequestFailed;
        this.notificationId = notificationId;
    }
}
