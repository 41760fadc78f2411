package com.mellenor.realtimeptt

/**
 * Forwards the update request to the view model without extra state.
 */
private class DownloadAndInstallAppUpdateAction(
    private val viewModel: PTTAppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.downloadAndInstallAppUpdate()
    }
}
