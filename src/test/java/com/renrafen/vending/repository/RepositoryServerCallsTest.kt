/*
 * Runs PaymentMethodRepository and ReceiptRepository against TestServer.backend. Each test starts
 * with a new user from TestServer.logInNewUser and ends with the service made available again. The
 * tests cover adding, listing, defaulting and deleting a card; opening a fridge ticket; telling an
 * unavailable service apart from an expired token; and how retryWithDelay counts attempts.
 */
package com.renrafen.vending.repository

import com.renrafen.vending.persistence.dao.UserDAO
import com.renrafen.vending.util.network.models.ResultWrapper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repositories against the backend stand-in, with the client and helper that Hilt hands them. */
@RunWith(RobolectricTestRunner::class)
class RepositoryServerCallsTest {

    private val backend = TestServer.backend
    private val context = RuntimeEnvironment.getApplication()
    private val paymentMethods =
        PaymentMethodRepository(RepositoryModule.provideSmartVendingApi(), RepositoryModule.provideRequestHelper(context))
    private val receipts =
        ReceiptRepository(RepositoryModule.provideSmartVendingApi(), RepositoryModule.provideRequestHelper(context))

    @Before
    fun logIn() {
        // A new user for each test keeps cards and tickets from one test out of the next.
        TestServer.logInNewUser()
    }

    @After
    fun serviceBack() = backend.setServiceUnavailable(false)

    private fun <T> ResultWrapper<T>.response() = (this as ResultWrapper.Success<T>).response

    @Test
    fun aCardAddedThroughTheGatewayIsListedMadeDefaultAndDeleted() = runBlocking {
        // addNewPaymentMethod returns an order number, and finalizeAddPaymentMethod completes it
        // at the server; the card is listed only after that.
        val order = paymentMethods.addNewPaymentMethod().response()!!.xPayOrderNumber
        paymentMethods.finalizeAddPaymentMethod(order)

        val listed = paymentMethods.parsePaymentMethodList(paymentMethods.getPaymentMethods().response()!!)
        assertEquals(1, listed.size)
        // The only card is still not the default until setDefaultPaymentMethod is called.
        assertFalse(listed[0].isDefault)
        val afterDefault = paymentMethods.parsePaymentMethodList(paymentMethods.setDefaultPaymentMethod(listed[0].id).response()!!)
        assertTrue(afterDefault[0].isDefault)
        assertEquals(emptyList<Any>(), paymentMethods.deletePaymentMethod(listed[0].id).response()!!.mopOneClickList)
    }

    @Test
    fun aFridgeTicketReachesTheServerForTheMachineAndSession() = runBlocking {
        // The session token 42 is sent as given and read back from the stored ticket below.
        val response = receipts.openFridgeTicket(true, "00:11:22:33:44:77", 42L).response()

        // 204 is HTTP No Content, so the ticket's fields are read from backend.tickets() rather
        // than from the response.
        assertEquals(204, response.code())
        val ticket = backend.tickets().last()
        assertEquals("FRIDGE", ticket["type"].asString)
        // The address is sent without colons.
        assertEquals("001122334477", ticket["vmRbtAddress"].asString)
        assertEquals(42L, ticket["sessionToken"].asLong)
        assertEquals(UserDAO.getUserId(), ticket["userId"].asString)
    }

    @Test
    fun anExpiredTokenAndAnUnavailableServiceAreToldApart() = runBlocking {
        backend.setServiceUnavailable(true)
        // assertSame works because the error cases are compared as single shared instances.
        assertSame(ResultWrapper.ServiceUnavailableError, paymentMethods.getPaymentMethods())

        backend.setServiceUnavailable(false)
        backend.expireAccessTokens()
        assertSame(ResultWrapper.UnauthorizedError, paymentMethods.getPaymentMethods())
    }

    @Test
    fun retryWithDelayRetriesUntilACallSucceedsOrTheAttemptsRunOut() = runBlocking {
        backend.setServiceUnavailable(true)
        var attempts = 0
        // Trace: attempt 1 fails while the service is down and then switches it back on; attempt 2
        // succeeds, so only 2 of the 3 allowed attempts run and the Success is returned.
        val recovered = paymentMethods.retryWithDelay(3, 10) {
            attempts++
            paymentMethods.getPaymentMethods().also { backend.setServiceUnavailable(false) }
        }
        assertEquals(2, attempts)
        assertTrue(recovered is ResultWrapper.Success)

        backend.setServiceUnavailable(true)
        attempts = 0
        // With the service kept down, all 3 attempts fail, and the last failure is returned.
        val failed = paymentMethods.retryWithDelay(3, 10) { attempts++; paymentMethods.getPaymentMethods() }
        assertEquals(3, attempts)
        assertSame(ResultWrapper.ServiceUnavailableError, failed)
    }
}
