package com.mellenor.realtimeptt

/** Updates the email the user typed in PTTAppViewModel's state. */
class UpdateEmailRef(private val viewModel: PTTAppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateEmail(value)
    }
}
