package `in`.android.vcredit.core.util

// Creates the instance on first request from the given argument and keeps it; the creator is released afterwards.
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator

    @Volatile
    private var value: T? = null

    /**
     * The volatile read skips locking once set; later arguments are ignored.
     */
    fun getInstance(arg: A): T = value ?: synchronized(this) {
        value ?: creator!!(arg).also {
            value = it
            creator = null
        }
    }
}
