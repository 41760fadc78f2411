/*
 * Maps any list item to a null content type, whatever its value.
 */
package com.mellenor.realtimeptt

internal object AiModePanelDefaultContentType : Function1<Any?, Nothing?> {
    public override operator fun invoke(item: Any?): Nothing? = null
}
