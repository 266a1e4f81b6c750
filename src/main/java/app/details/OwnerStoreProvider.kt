/*
 * Adapts a lazily supplied ViewModelStoreOwner into the ViewModelStore factory that
 * createViewModelLazy expects.
 */
package app.details

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class OwnerStoreProvider(
    private val provider: () -> ViewModelStoreOwner
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return provider().viewModelStore
    }
}
