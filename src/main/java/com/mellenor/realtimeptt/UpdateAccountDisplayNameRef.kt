package com.mellenor.realtimeptt

/** Updates the account's display name. */
class UpdateAccountDisplayNameRef(private val viewModel: PTTAppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateAccountDisplayName(value)
    }
}
