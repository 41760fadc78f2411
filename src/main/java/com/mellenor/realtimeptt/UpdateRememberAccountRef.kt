package com.mellenor.realtimeptt

/** Включает или отключает запоминание аккаунта. */
class UpdateRememberAccountRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateRememberAccount(value)
    }
}
