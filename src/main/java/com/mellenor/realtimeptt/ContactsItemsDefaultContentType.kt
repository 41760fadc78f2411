package com.mellenor.realtimeptt

// Default content type for the contact items: every item maps to null.
internal object ContactsItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so every contact shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
