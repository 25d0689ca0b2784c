package com.renrafen.vending.ui.missing_data_request.dummy_complete_profile

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

// Adapts a Kotlin function to a lifecycle Observer, comparing adapters by the wrapped function
internal class ObserverFunctionAdapter(override val functionDelegate: Function1<Any?, Any?>) :
    Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        functionDelegate(value)
    }

    /**
     * Adapters wrapping the same function are equal, so removing with a fresh adapter still
     * matches the registered observer.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    /**
     * Hashes the same function as equals to stay consistent with it.
     */
    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
