package androidx.room

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Context element holding the dispatcher that database work in this context is run on.
 */
class s(val a: ContinuationInterceptor) :
    CoroutineContext.Element {
    /**
     * The companion object is the key, so context[s] finds this element.
     */
    companion object : CoroutineContext.Key<s>

    /**
     * Every instance shares one key, so a context holds at most one s.
     */
    override val key: CoroutineContext.Key<*>
        get() = s
}
