/*
 * Turns a per-item key function into an index-based lookup over the given list.
 */
package com.mellenor.realtimeptt

internal class ContactsItemsKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
