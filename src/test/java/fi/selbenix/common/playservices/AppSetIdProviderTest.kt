/*
 * Checks that AppSetIdProvider.appSetIdentifier emits AppSetInfo.empty() when Play services are
 * not available. The result may arrive through the main looper, so the loop idles it every 10 ms
 * for up to ten seconds until info is set. Any error is rethrown so that it fails the test.
 */
package fi.selbenix.common.playservices

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSetIdProviderTest {
    @Test
    fun withoutPlayServicesTheAppSetIdIsEmpty() {
        var info: AppSetInfo? = null

        AppSetIdProvider.appSetIdentifier(RuntimeEnvironment.getApplication()).subscribe({ info = it }, { throw it })
        val end = System.currentTimeMillis() + 10_000
        while (info == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertEquals(AppSetInfo.empty(), info)
    }
}
