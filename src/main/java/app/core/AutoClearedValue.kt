/*
 * Serves as a fragment property delegate that holds a value only while the fragment's view exists.
 * When the fragment is created, it observes each new view lifecycle and adds an observer that
 * drops the value when that view is destroyed, so the old view is not kept after it is gone. Set
 * the value in onCreateView or later.
 */
package app.core

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value that lives as long as the fragment's view: it is cleared when the view is destroyed, and
 * reading it without a view throws IllegalStateException.
 */
class AutoClearedValue<T : Any>(fragment: Fragment) : ReadWriteProperty<Fragment, T> {
    private var value: T? = null

    /**
     * The delegate must be created before the fragment's onCreate, as a property initializer is,
     * or this observer misses it.
     */
    init {
        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // Observed with the fragment as the owner, so every view created during the
                // fragment's life is tracked.
                fragment.viewLifecycleOwnerLiveData.observe(fragment) { viewOwner ->
                    viewOwner?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
                        override fun onDestroy(owner: LifecycleOwner) {
                            value = null
                        }
                    })
                }
            }
        })
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
        value ?: throw IllegalStateException("${property.name} read outside the fragment's view")

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        this.value = value
    }
}

/**
 * Meant for a property declaration: var binding by autoCleared<SomeBinding>().
 */
fun <T : Any> Fragment.autoCleared() = AutoClearedValue<T>(this)
