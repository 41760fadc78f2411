package com.mellenor.realtimeptt

/** Обновляет введённый пользователем пароль в состоянии PTTAppViewModel. */
class UpdatePasswordRef(private val viewModel: PTTAppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updatePassword(value)
    }
}
