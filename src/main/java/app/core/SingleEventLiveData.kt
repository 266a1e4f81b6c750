/*
 * A LiveData that hands each value to its observers only once, instead of replaying it. setValue
 * raises a pending flag, and every observer is wrapped. The first wrapper to run clears the flag
 * and forwards the value. Other observers, and later re-deliveries such as to an observer that
 * becomes active again, find the flag down and skip the value.
 */
package app.core

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.debug.DebugLog
import java.util.concurrent.atomic.AtomicBoolean

class SingleEventLiveData<T> : MutableLiveData<T>() {

    companion object Holder

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // A second observer is allowed but only logged, because only one observer gets each value.
        if (hasActiveObservers()) {
            DebugLog.print("Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner, Observer<T> { t -> notifyIfPending(observer, t) })
    }

    // Forwards a value only once per set, so each event reaches a single observer
    private fun notifyIfPending(o: Observer<in T>, t: T?) {
        if (pending.compareAndSet(true, false))
            o.onChanged(t)
    }

    override fun setValue(value: T?) {
        // The flag is raised before super.setValue notifies observers synchronously, so the
        // wrappers see it up.
        pending.set(true)
        super.setValue(value)
    }

    fun clearValue() {
        // Null goes through setValue, so it is delivered once like any other value.
        setValue(null)
    }
}
