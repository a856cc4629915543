/*
 * Tests the provider wrappers. Current-value wrappers hand the latest value to waiting and later
 * callers, and single wrappers keep only the first value. The activity wrapper ties its value to
 * the lifecycle of a Robolectric ComponentActivity, which the test steps through pause, stop,
 * start and destroy.
 */
package fi.selbenix.common.promise

import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromiseWrappersTest {
    @Test
    fun currentValueWrappersHandTheValueToWhoeverWaits() {
        val wrapper = ProviderCurrentValueWrapper<String>()
        val got = mutableListOf<String>()
        // Registered before any value, this callback gets "first" and is not called again for
        // "second", as the final list shows.
        wrapper.last { got += it }
        assertNull(wrapper.value)
        wrapper.update("first")
        wrapper.update("second")
        // Now that a value exists, last calls back at once with the current one.
        wrapper.last { got += it }
        assertEquals(listOf("first", "second"), got)

        val notNull = ProviderCurrentNotNullValueWrapper(1)
        notNull.update(2)
        assertEquals(2, notNull.single.blockingGet())
    }

    @Test
    fun singleWrappersKeepTheFirstValue() {
        val wrapper = ProviderSingleWrapper<String>()
        var got: String? = null
        // Registered before any value, this callback receives "a" once getOrSet supplies it.
        wrapper.get { got = it }
        assertEquals("a", wrapper.getOrSet { "a" })
        // Ignored, because the first value stays.
        wrapper.set("b")
        assertEquals("a", wrapper.get())
        assertEquals("a", got)
    }

    @Test
    fun activityWrapperHidesTheValueWhileStoppedAndDropsItOnDestroy() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val wrapper = ProviderActivityLifecycleCurrentValueWrapper<String>()
        var completed = false
        wrapper.observable.subscribe({}, {}, { completed = true })

        wrapper.update(controller.get(), "shown")
        assertEquals("shown", wrapper.value)
        controller.pause().stop()
        // A stopped activity hides the value, starting it again restores the value, and destroying
        // it clears the value and completes the observable.
        assertNull(wrapper.value)
        controller.start()
        assertEquals("shown", wrapper.value)
        controller.pause().stop().destroy()
        assertNull(wrapper.value)
        assertTrue(completed)
    }
}
