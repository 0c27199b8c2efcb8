package io.flutter.plugins.exoplayer.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Global executor pools for the whole application.
 */
class AppExecutors(
    /**
     * Executor responsible for disk related operations
     */
    private val diskIO: Executor,
    /**
     * Executor responsible for background activity for i.e webservice operation
     */
    private val networkIO: Executor,
    /**
     *  Executor for activities of the main thread, related to UI operations
     */
    private val mainThread: Executor
) {

  /**
   * Disk tasks run one at a time in submission order, network tasks share three threads, and
   * main-thread tasks are posted to the main looper.
   */
  constructor() : this(
      Executors.newSingleThreadExecutor(),
      Executors.newFixedThreadPool(3),
      MainThreadExecutor())

  fun diskIO(): Executor {
    return diskIO
  }

  fun networkIO(): Executor {
    return networkIO
  }

  fun mainThread(): Executor {
    return mainThread
  }

  private class MainThreadExecutor : Executor {
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
      // post only queues the task, so it runs later even when execute is called on the main
      // thread.
      mainThreadHandler.post(command)
    }
  }

  companion object {
    fun getInstance(): AppExecutors = Holder.INSTANCE
  }

  private object Holder {
    val INSTANCE = AppExecutors()
  }
}
