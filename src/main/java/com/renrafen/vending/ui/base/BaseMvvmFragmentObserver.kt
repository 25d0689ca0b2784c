package com.renrafen.vending.ui.base

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Observer that wraps a function. Two observers are equal when both are function adapters
 * wrapping the same function, so that the same function is not subscribed twice to a LiveData.
 */
class BaseMvvmFragmentObserver<T>(private val function: (T?)->Unit): Observer<T?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T?) {
        function.invoke(value)
    }

    /**
     * Equality ignores the concrete class, so this also equals a BasePrefillMvvmFragmentObserver
     * wrapping the same function.
     */
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter && this.functionDelegate == other.functionDelegate
    /**
     * Hashes the same delegate that equals compares, keeping both consistent.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
