package com.renrafen.vending.manager.thread

/** The credit sync with the server; recoveryRunning is raised while unsent transactions are recovered. */
object SyncCreditWithServerNew {

    @Volatile
    var recoveryRunning = false
}
