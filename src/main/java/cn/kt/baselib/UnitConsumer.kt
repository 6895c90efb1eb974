/*
 * Ignores each Unit value, for streams run only for side effects.
 */
package cn.kt.baselib

import io.reactivex.functions.Consumer

internal object UnitConsumer : Consumer<Unit> {
    private fun acceptUnit(u: Unit) {}
    override fun accept(t: Unit) = acceptUnit(t)
}
