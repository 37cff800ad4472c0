/*
 * Checks HandlerFactory and the preferences edit helpers under Robolectric. A created handler
 * marks its messages asynchronous. The async main dispatcher posts coroutines to the main looper
 * rather than running them inline. The preferences that edit returns reject later writes, and
 * editCopy leaves its input unchanged.
 */
package app.handler

import android.os.Looper
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.preferencesOf
import app.preferences.edit
import app.preferences.editCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HandlerAndPreferencesTest {
  private val count = intPreferencesKey("count")

  @Test
  fun createdHandlerSendsAsynchronousMessages() {
    val handler = HandlerFactory.createHandler(Looper.getMainLooper())
    val message = handler.obtainMessage()
    handler.sendMessage(message)
    assertTrue(message.isAsynchronous)
  }

  @Test
  fun asyncMainHandlerRunsCoroutinesOnTheMainThread() {
    var thread: Thread? = null
    // The dispatcher is non-null only if HandlerFactory could build it; the !! makes the test fail
    // otherwise.
    CoroutineScope(HandlerFactory.asyncMainHandler!!).launch { thread = Thread.currentThread() }
    // Posted, not run at once.
    assertNull(thread)
    // Idling the main looper runs the posted coroutine, which records the main thread.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(Looper.getMainLooper().thread, thread)
  }

  @Test
  fun editFreezesThePreferencesThatTheTransformReturns() {
    val edited = runBlocking { edit { it[count] = 1; it }(mutablePreferencesOf()) }
    assertEquals(1, edited[count])
    // A write to the returned preferences throws, so the transform's result comes back frozen.
    assertThrows(IllegalStateException::class.java) { edited[count] = 2 }
  }

  @Test
  fun editCopyLeavesTheGivenPreferencesUnchanged() {
    val given = preferencesOf(count to 1).toMutablePreferences()
    val copy = runBlocking { editCopy { it[count] = 2 }(given) }
    // Comparing pairs checks both values at once: the copy holds 2 and the given preferences still
    // hold 1.
    assertEquals(2 to 1, copy[count] to given[count])
  }
}
