package com.mellenor.realtimeptt

/** Обновляет отображаемое имя аккаунта. */
class UpdateAccountDisplayNameRef(private val viewModel: PTTAppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateAccountDisplayName(value)
    }
}
