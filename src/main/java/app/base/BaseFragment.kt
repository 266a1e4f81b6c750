/*
 * Abstract fragment base whose subclasses receive an injected ViewModelFactory.
 */
package app.base

import androidx.fragment.app.Fragment
import viewmodel.ViewModelFactory
import javax.inject.Inject

abstract class BaseFragment() : Fragment() {

    @Inject
    internal lateinit var factory: ViewModelFactory
}
