/*
 * A contentType function that returns null for every item, so all items count as one content type.
 */
package com.garnonex.baize.ui.screens

object EyeThemeItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
