package com.renrafen.vending.util.logger

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.renrafen.vending.persistence.dao.LogDAO
import com.renrafen.vending.persistence.entity.LogRealmEntity
import com.renrafen.vending.util.logger.logdatamodel.EventModel
import com.renrafen.vending.util.logger.logdatamodel.LogDataModel

object EventsLog {

    private val gson = Gson()

    /**
     * Events of the current session that are sent together, as one batch, when the session ends.
     */
    val sessionEvents: MutableList<EventModel> = mutableListOf()

    /** Stores the event in the local log, its data as JSON, until the log is sent. */
    fun logEvent(event: LoggableEvents.Events, data: LogDataModel) {
        LogDAO.saveLogEntry(event.name, gson.toJson(data))
    }

    /** The stored log entries as the server receives them, each with its data as a JSON object. */
    fun eventModelAdapter(entries: List<LogRealmEntity>): MutableList<EventModel> =
        entries.mapTo(mutableListOf()) { entry ->
            EventModel().apply {
                timestamp = entry.timestamp?.toLongOrNull()
                eventType = entry.eventType
                dataModel = entry.data?.let { JsonParser.parseString(it) }
            }
        }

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
