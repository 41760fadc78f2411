/*
 * Callback that forwards each query string unchanged to updateContactQuery on the view model.
 */
package com.mellenor.realtimeptt

internal class UpdateContactQuery(
    private val viewModel: PTTAppViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateContactQuery(query)
    }
}
