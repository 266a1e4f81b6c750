package app.base

import androidx.fragment.app.Fragment
import viewmodel.ViewModelFactory

abstract class BaseFragment() : Fragment() {

    /**
     * Must be assigned before first use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var factory: ViewModelFactory
}
