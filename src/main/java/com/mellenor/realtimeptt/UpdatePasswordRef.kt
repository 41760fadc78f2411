package com.mellenor.realtimeptt

/** Updates the password the user typed in PTTAppViewModel's state. */
class UpdatePasswordRef(private val viewModel: PTTAppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updatePassword(value)
    }
}
