/*
 * Maps a list index to the contentType of the item at that index. An out-of-range index throws.
 */
package com.garnonex.baize.ui.screens

class EyeThemeItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
