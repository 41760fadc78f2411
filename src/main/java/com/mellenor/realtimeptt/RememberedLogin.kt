/*
 * Saved login choice with email and password, all empty by default.
 */
package com.mellenor.realtimeptt

data class RememberedLogin(
  val rememberAccount: Boolean = false,
  val email: String = "",
  val password: String = "",
)
