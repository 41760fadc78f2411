package com.mellenor.realtimeptt

/** Starts signing in to the account through `PTTAppViewModel`. */
class SignInRef(private val viewModel: PTTAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signIn()
    }
}
