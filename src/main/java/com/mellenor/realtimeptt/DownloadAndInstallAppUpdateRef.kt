package com.mellenor.realtimeptt

/** Запускает скачивание и установку найденного обновления Android-приложения через `PTTAppViewModel`. */
class DownloadAndInstallAppUpdateRef(private val viewModel: PTTAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.downloadAndInstallAppUpdate()
    }
}
