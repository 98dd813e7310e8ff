/*
 * A key function that ignores its argument and always returns null.
 */
package com.garnonex.baize.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
