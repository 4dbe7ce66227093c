/*
 * Provides static helpers that release a resource according to its runtime type, plus a
 * singleton-set factory. closeIfPossible tests the argument against each supported type in turn
 * and calls that type's release method, or the executor shutdown routine for an ExecutorService.
 * Any unsupported value, including null, ends in an IllegalArgumentException, and every throwable
 * leaves through rethrow unchanged.
 */
package kotlin

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object `UByte$$ExternalSyntheticBackport0` {
    @JvmStatic
    fun m(singleton: Any?): Set<Any?> {
        // Set.of rejects a null element with a NullPointerException, so this works only for a
        // non-null argument.
        return java.util.Set.of(singleton)
    }

    // Releases the resource in the way its type supports; unknown types are rejected.
    @JvmStatic
    @Throws(IOException::class)
    fun closeIfPossible(closeIfPossible: Any?) {
        run {
            try {
                // The checks run in this order and the first matching type wins, so an object that
                // fits more than one check is released only once.
                if (closeIfPossible is AutoCloseable) {
                    closeIfPossible.close()
                    return
                }
                if (closeIfPossible is ExecutorService) {
                    m(closeIfPossible)
                    return
                }
                if (closeIfPossible is TypedArray) {
                    closeIfPossible.recycle()
                    return
                }
                if (closeIfPossible is MediaMetadataRetriever) {
                    closeIfPossible.release()
                    return
                }
                if (closeIfPossible is MediaDrm) {
                    closeIfPossible.release()
                    return
                }
                // Null and any unlisted type reach this point.
                throwIllegalArgument(closeIfPossible)
            } catch (exception: Throwable) {
                // This also catches the IllegalArgumentException just thrown; rethrow passes it on
                // as it is.
                throw rethrow(exception)
            }
        }
    }

    @JvmStatic
    fun m(shutdownAndAwaitTermination: ExecutorService) {
        run {
            // The shared common pool is left running; it is neither shut down nor awaited.
            if (shutdownAndAwaitTermination !== ForkJoinPool.commonPool()) {
                var terminated = shutdownAndAwaitTermination.isTerminated
                if (!terminated) {
                    shutdownAndAwaitTermination.shutdown()
                    var interrupted = false
                    // Waits in one-day slices until termination, so this can block indefinitely.
                    while (!terminated) {
                        try {
                            terminated = shutdownAndAwaitTermination.awaitTermination(1L, TimeUnit.DAYS)
                        } catch (ignored: InterruptedException) {
                            // Only the first interrupt escalates to shutdownNow; later interrupts
                            // just resume waiting.
                            if (!interrupted) {
                                shutdownAndAwaitTermination.shutdownNow()
                                interrupted = true
                            }
                        }
                    }
                    // Restores the interrupt status that the catch cleared, once the executor has
                    // terminated.
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        }
    }

    @JvmStatic
    fun throwIllegalArgument(value: Any?) {
        throw IllegalArgumentException()
    }

    // Rethrows the given throwable unchanged.
    private fun rethrow(thrown: Throwable): RuntimeException {
        throw thrown
    }
}
