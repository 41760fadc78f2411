package com.mellenor.realtimeptt

/** Запускает вход в аккаунт через `PTTAppViewModel`. */
class SignInRef(private val viewModel: PTTAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signIn()
    }
}
