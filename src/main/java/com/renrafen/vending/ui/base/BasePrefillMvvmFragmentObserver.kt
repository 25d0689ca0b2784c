package com.renrafen.vending.ui.base

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Utility class, defined following the BaseMvvmFragmentObserver approach, in order to correctly
 * subscribe/unsubscribe to LiveData events
 */
class BasePrefillMvvmFragmentObserver<T>(private val function: (T?)->Unit): Observer<T?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T?) {
        function.invoke(value)
    }

    /**
     * Equality ignores the concrete class, so this also equals a BaseMvvmFragmentObserver wrapping
     * the same function.
     */
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter && this.functionDelegate == other.functionDelegate
    /**
     * Hashes the delegate that equals compares, keeping both consistent.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
