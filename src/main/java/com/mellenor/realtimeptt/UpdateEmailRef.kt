package com.mellenor.realtimeptt

/** Обновляет введённый пользователем email в состоянии PTTAppViewModel. */
class UpdateEmailRef(private val viewModel: PTTAppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateEmail(value)
    }
}
