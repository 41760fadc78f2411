package com.mellenor.realtimeptt

/** Запускает проверку обновления Android-приложения через `PTTAppViewModel`. */
class CheckAppUpdateRef(private val viewModel: PTTAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkAppUpdate()
    }
}
