/*
 * Adapts a getter and setter pair to Compose's MutableState and MutableIntState interfaces, so
 * code written against those holders edits state owned elsewhere. rememberStateRef reads the pair
 * through updated states, so the single remembered holder never goes stale.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * A state holder over a screen's own value and setter: reads go through the getter and writes
 * through the setter, so a form that takes holders edits the screen's state.
 */
internal class StateRef<T>(private val read: () -> T, private val write: (T) -> Unit) : MutableState<T> {
    /**
     * No snapshot state is kept here. Whether reading value triggers recomposition depends
     * entirely on what read() reads.
     */
    override var value: T
        get() = read()
        set(next) = write(next)
    override fun component1(): T = value
    /**
     * The destructured setter is write itself, which has the same effect as assigning value.
     */
    override fun component2(): (T) -> Unit = write
}

/** The Int form of [StateRef]. */
internal class IntStateRef(private val read: () -> Int, private val write: (Int) -> Unit) : MutableIntState {
    override var intValue: Int
        get() = read()
        set(next) = write(next)
    override var value: Int
        get() = read()
        set(next) = write(next)
    override fun component1(): Int = read()
    override fun component2(): (Int) -> Unit = write
}

/**
 * A [StateRef] that stays the same object across recompositions and always reads the latest value
 * and setter, for forms that remember their holders.
 */
@Composable
internal fun <T> rememberStateRef(value: T, set: (T) -> Unit): MutableState<T> {
    val current = rememberUpdatedState(value)
    val setter = rememberUpdatedState(set)
    // Unkeyed remember builds the holder once. Its lambdas reach through current and setter, which
    // rememberUpdatedState refreshes on every recomposition.
    return remember { StateRef({ current.value }, { setter.value(it) }) }
}
