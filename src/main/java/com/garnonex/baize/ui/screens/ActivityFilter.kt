/*
 * Predicate object that returns true only when the given value is an Activity.
 */
package com.garnonex.baize.ui.screens

import android.app.Activity

private object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is Activity
    }

}
