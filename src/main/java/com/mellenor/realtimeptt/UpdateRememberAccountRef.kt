package com.mellenor.realtimeptt

/** Turns remembering the account on or off. */
class UpdateRememberAccountRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateRememberAccount(value)
    }
}
