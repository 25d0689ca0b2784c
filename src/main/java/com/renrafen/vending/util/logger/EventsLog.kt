package com.renrafen.vending.util.logger

import com.renrafen.vending.util.logger.logdatamodel.EventModel
import com.renrafen.vending.util.logger.logdatamodel.LogDataModel

object EventsLog {

    /**
     * Events of the current session that are sent together, as one batch, when the session ends.
     */
    val sessionEvents: MutableList<EventModel> = mutableListOf()

    /**
     * Builds the event of the given type for the session list, stamped with the current time.
     */
    fun eventModelSessionAdapter(eventType: String, data: LogDataModel): EventModel =
        EventModel().apply {
            timestamp = System.currentTimeMillis()
            this.eventType = eventType
            dataModel = data
        }
}
