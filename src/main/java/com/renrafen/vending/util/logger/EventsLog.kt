package com.renrafen.vending.util.logger

import android.content.Context
import android.nfc.NfcAdapter
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.renrafen.vending.manager.CrashlyticsManager
import com.renrafen.vending.persistence.dao.LogDAO
import com.renrafen.vending.persistence.entity.LogRealmEntity
import com.renrafen.vending.util.logger.logdatamodel.EventModel
import com.renrafen.vending.util.logger.logdatamodel.LogDataModel
import com.renrafen.vending.util.network.SmartVendingClient
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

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

    /** Sends the stored log to the server; the entries sent are deleted once it has them. */
    fun sendSessionLogToServer(context: Context) {
        val events = Realm.getDefaultInstance().use { eventModelAdapter(LogDAO.getLogEntries(it)) }
        if (events.isEmpty()) return
        SmartVendingClient.sendLogEvents(context, events, NfcAdapter.getDefaultAdapter(context) != null)
            .subscribeOn(Schedulers.io())
            .subscribe({ LogDAO.clearTable() }, { CrashlyticsManager.reportException(it) })
    }
}
