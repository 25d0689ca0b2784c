/*
 * Starts an IntegrityManager under Robolectric for a given policy sequence and waits for its first
 * outcome that is not Loading. The test then compares the outcomes for sequence 0x7F and for
 * IntegrityManager.ANA_1.
 */
package integrity

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntegrityManagerTest {
    private fun outcome(sequence: Int): IntegrityTokenResponse {
        val results = mutableListOf<IntegrityTokenResponse>()
        // Constructing the manager is all the test does to start it. The callback may run on
        // another thread, so it shares a lock with the polling loop.
        IntegrityManager(RuntimeEnvironment.getApplication(), "MTI=", { synchronized(results) { results.add(it) } }, sequence)
        val deadline = System.currentTimeMillis() + 5000
        // Each pass runs pending main-looper work and then looks for a settled result, for at most
        // 5 seconds, in 20 ms steps.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            synchronized(results) { results.firstOrNull { it !is IntegrityTokenResponse.Loading }?.let { return it } }
            Thread.sleep(20)
        }
        // The test fails here instead of hanging when no outcome arrives.
        throw AssertionError("no integrity outcome")
    }

    @Test
    fun aDeviceWithoutThePlayStoreIsStoppedOnlyWhenTheServerPolicyAsks() {
        assertEquals(IntegrityTokenResponse.StoreError("2001"), outcome(0x7F))
        assertEquals(IntegrityTokenResponse.ProceedWithoutValidation, outcome(IntegrityManager.ANA_1))
    }
}
