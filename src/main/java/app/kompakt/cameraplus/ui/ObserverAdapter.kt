/*
 * Lets a lambda serve as a lifecycle Observer, so two wrappers around equal lambdas compare equal
 * and hash alike.
 */
package app.kompakt.cameraplus.ui

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

/** Adapts a plain lambda to the [androidx.lifecycle.Observer] that
 * `LiveData.observe` expects, delegating the sole `onChanged` call to it
 * and taking [FunctionAdapter]'s function equality from the wrapped lambda.
 */
internal class ObserverAdapter<T>(val function: (T) -> Unit) :
    Observer<T>, FunctionAdapter {

    // comparisons delegate to the wrapped block's own equality — equal whenever
    //  the delegates are equal

    override fun equals(other: Any?): Boolean =

        if (other is Observer<*> && other is FunctionAdapter)
            /**
             * The other object must be both an Observer and a FunctionAdapter, so a bare lambda
             * never counts as equal.
             */
            function == other.functionDelegate
        else false

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Hashing the wrapped lambda keeps hashCode consistent with equals, which compares those
     * lambdas.
     */
    override fun hashCode(): Int = function.hashCode()

    override fun onChanged(value: T) {

        // Each value goes straight to the lambda, with no filtering of nulls or repeats.
        function(value)
    }
}
