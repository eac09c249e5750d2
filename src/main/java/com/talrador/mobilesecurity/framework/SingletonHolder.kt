/*
 * Lazily builds one instance from the creator on the first getInstance call, using double-checked
 * locking on a volatile field. Args passed to later calls are ignored.
 */
package com.talrador.mobilesecurity.framework

open class SingletonHolder<T, A>(private var creator: ((A) -> T)?) {
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let {
            return it
        }

        return synchronized(this) {
            instance?.let {
                it
            } ?: run {
                val created = creator!!(arg)
                instance = created
                // Dropping the creator releases anything it captured, since it is never called
                // again.
                creator = null
                created
            }
        }
    }
}
