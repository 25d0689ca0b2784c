/*
 * Wraps a Kotlin function as a LiveData observer that passes each value straight to it. equals and
 * hashCode follow the wrapped function, so two adapters around the same function compare equal and
 * hash alike.
 */
package com.renrafen.vending.ui.callfriend.redeem_code

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

// Adapts a Kotlin function to a LiveData observer; equality follows the wrapped function.
internal class CallfriendRedeemCodeFragmentObserverAdapter(
    private val function: (Any?) -> Unit,
) : Observer<Any?>, FunctionAdapter {

    /**
     * Any object that is both an Observer and a FunctionAdapter counts as equal when its delegate
     * matches, not only another instance of this class.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) {
            return false
        }
        return getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
