/*
 * Maps a lazy-list index to the content type of the message at that index.
 */
package com.mellenor.realtimeptt

internal class AiModePanelItemContentTypeLookup(private val contentType: (AiChatMessageUi) -> Any?, private val items: List<AiChatMessageUi>) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
