package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object HandlerFactory {
  @Volatile
  private var choreographer: Choreographer? = null

  /**
   * [HandlerContext] backed by an asynchronous handler on the main [Looper],
   * or null if it could not be created.
   */
  val asyncMainHandler: HandlerContext? = runCatching {
    // runCatching turns any reflection or construction failure into null.
    HandlerContext(createHandler(Looper.getMainLooper()), false)
  }.getOrNull()

  /**
   * Ported version of [Handler.createAsync] which is compatible with older Android versions.
   */
  fun createHandler(looper: Looper): Handler {
    // API 28+ provides Handler.createAsync, which is reached by reflection.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return Handler::class.java
        .getDeclaredMethod("createAsync", Looper::class.java)
        .invoke(null, looper) as Handler
    }
    // Below API 28, the hidden constructor is called with async=true; if it is absent, a plain
    // synchronous Handler is returned.
    val constructor = try {
      Handler::class.java.getDeclaredConstructor(
        Looper::class.java,
        Handler.Callback::class.java,
        Boolean::class.javaPrimitiveType
      )
    } catch (e: NoSuchMethodException) {
      return Handler(looper)
    }
    return constructor.newInstance(looper, null, true)
  }
}
