package com.mellenor.realtimeptt

/** Starts the download and install of the found Android app update through `PTTAppViewModel`. */
class DownloadAndInstallAppUpdateRef(private val viewModel: PTTAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.downloadAndInstallAppUpdate()
    }
}
