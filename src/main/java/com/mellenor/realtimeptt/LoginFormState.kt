/*
 * Holds the login form's email, password and remember-account choice, all empty or off by default.
 */
package com.mellenor.realtimeptt

data class LoginFormState(
    val email: String = "",
    val password: String = "",
    val rememberAccount: Boolean = false,
)
