/*
 * Maps a lazy-list index to the key that the function gives that message.
 */
package com.mellenor.realtimeptt

internal class AiModePanelItemKeyLookup(private val key: (AiChatMessageUi) -> Any, private val items: List<AiChatMessageUi>) : Function1<Int, Any> {
    public override operator fun invoke(index: Int): Any = key.invoke(items.get(index))
}
