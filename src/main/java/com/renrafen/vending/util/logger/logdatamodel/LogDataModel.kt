package com.renrafen.vending.util.logger.logdatamodel

/**
 * Base of every payload logged with an event; each subclass is serialized with its own fields.
 */
open class LogDataModel
