/*
 * Unchecked exception carrying an HTTP status and an error code, which default to 0 and empty;
 * subclasses can fix the code.
 */
package com.mellenor.realtimeptt.core.network

open class ApiException(
    override val message: String,
    val httpCode: Int = 0,
    val errorCode: String = "",
) : RuntimeException(message)
