/*
 * Checks that TransactionEntity's natural ordering, which sort() uses, puts entities oldest date
 * first.
 */
package com.renrafen.vending.model.dto

import org.junit.Assert.assertEquals
import org.junit.Test

class TransactionEntityTest {

    /**
     * Only the date is set, so the ordering can depend on nothing else.
     */
    private fun transactionAt(date: String) = TransactionEntity().apply { setDate(date) }

    @Test
    fun recoveredTransactionsAreSentOldestFirst() {
        val latest = transactionAt("1700000002000")
        val oldest = transactionAt("999")
        val middle = transactionAt("1700000001000")
        val transactions = arrayListOf(latest, oldest, middle)

        transactions.sort()

        // The dates are millisecond strings compared as numbers: "999" is older than "17…".
        assertEquals(listOf(oldest, middle, latest), transactions)
    }
}
