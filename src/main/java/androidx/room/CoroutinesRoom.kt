/*
 * Runs a Room Callable and returns its result, either straight away when the open database is
 * already in a transaction or else inside withContext on a chosen dispatcher.
 */
package androidx.room

import kotlinx.coroutines.withContext
import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext

class CoroutinesRoom {
    companion object {
        @JvmStatic
        @JvmName("execute")
        suspend fun <R> execute(
            db: RoomDatabase,
            inTransaction: Boolean,
            callable: Callable<R>
        ): R {
            // When both checks hold, the callable runs on the caller's own thread and the
            // inTransaction flag is ignored.
            return if (db.isOpen && db.inTransaction()) {
                callable.call()
            } else {
                // reuse the dispatcher carried by the current context, if any
                val context = coroutineContext[s]?.a
                    ?: if (inTransaction) db.transactionDispatcher else db.queryDispatcher
                return withContext(context) {
                    callable.call()
                }
            }
        }
    }
}
