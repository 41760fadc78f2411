/*
 * Adapts a per-item content type function to the index-based lookup a lazy list uses.
 */
package com.mellenor.realtimeptt

internal class ContactsItemsContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
