package com.renrafen.vending.util.logger.logdatamodel

/**
 * One logged event as the server receives it: when it happened (epoch milliseconds), its type and
 * its payload.
 */
class EventModel {
    var timestamp: Long? = null
    var eventType: String? = null
    var dataModel: Any? = null
}
