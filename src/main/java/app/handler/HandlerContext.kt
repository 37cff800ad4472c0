package app.handler

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine dispatcher that posts to [handler]. With [invokeImmediately], a coroutine already on
 * the handler's thread runs on at once instead of being posted.
 */
class HandlerContext(val handler: Handler, val invokeImmediately: Boolean) : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext) =
    !invokeImmediately || Looper.myLooper() != handler.looper

  override fun dispatch(context: CoroutineContext, block: Runnable) {
    handler.post(block)
  }
}
